// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualMachinePowerState {
	@XmlEnumValue("poweredOff")
	POWERED_OFF("poweredOff"),
	@XmlEnumValue("poweredOn")
	POWERED_ON("poweredOn"),
	@XmlEnumValue("suspended")
	SUSPENDED("suspended");

	private final String value;

	VirtualMachinePowerState(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualMachinePowerState fromValue(String v) {
		for (VirtualMachinePowerState c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
