package com.ca.arcflash.ha.vmwaremanager;

/**
 * Kinds of inventory objects, one bit each, combined into the mask that selects which kinds the
 * inventory tree holds.
 */
public enum VMwareMorType {
	/**
	 * Each value is a separate bit, so OR-ing gives a mask: HOST_SYSTEM | VIRTUAL_MACHINE = 0x18.
	 */
	DATA_CENTER(0x01), FOLDER(0x02), COMPUTER_RESOURCE(0x04), HOST_SYSTEM(0x08), VIRTUAL_MACHINE(0x10),
	RESOURCE_POOL(0x20), VIRTUAL_APP(0x40);

	private final long value;

	VMwareMorType(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
