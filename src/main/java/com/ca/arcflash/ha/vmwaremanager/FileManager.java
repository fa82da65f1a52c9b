package com.ca.arcflash.ha.vmwaremanager;

public class FileManager {
}
