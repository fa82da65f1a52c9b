package com.ca.arcflash.ha.vmwaremanagerIntf;

public class BootDevice {
}
