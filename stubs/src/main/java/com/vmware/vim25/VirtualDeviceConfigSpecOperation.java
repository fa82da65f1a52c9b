// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualDeviceConfigSpecOperation {
	@XmlEnumValue("add")
	ADD("add"),
	@XmlEnumValue("remove")
	REMOVE("remove"),
	@XmlEnumValue("edit")
	EDIT("edit");

	private final String value;

	VirtualDeviceConfigSpecOperation(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualDeviceConfigSpecOperation fromValue(String v) {
		for (VirtualDeviceConfigSpecOperation c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
