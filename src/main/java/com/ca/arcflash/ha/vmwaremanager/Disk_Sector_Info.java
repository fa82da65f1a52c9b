package com.ca.arcflash.ha.vmwaremanager;

/**
 * The used or changed blocks of a disk, as ChangeBlockManager computed them.
 */
public class Disk_Sector_Info {
}
