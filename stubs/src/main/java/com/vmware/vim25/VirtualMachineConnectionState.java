// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualMachineConnectionState {
	@XmlEnumValue("connected")
	CONNECTED("connected"),
	@XmlEnumValue("disconnected")
	DISCONNECTED("disconnected"),
	@XmlEnumValue("orphaned")
	ORPHANED("orphaned"),
	@XmlEnumValue("inaccessible")
	INACCESSIBLE("inaccessible"),
	@XmlEnumValue("invalid")
	INVALID("invalid");

	private final String value;

	VirtualMachineConnectionState(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualMachineConnectionState fromValue(String v) {
		for (VirtualMachineConnectionState c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
