// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualDeviceConfigSpecFileOperation {
	@XmlEnumValue("create")
	CREATE("create"),
	@XmlEnumValue("destroy")
	DESTROY("destroy");

	private final String value;

	VirtualDeviceConfigSpecFileOperation(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualDeviceConfigSpecFileOperation fromValue(String v) {
		for (VirtualDeviceConfigSpecFileOperation c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		// Throws on "replace", which the vim25 enum maps to REPLACE.
		throw new IllegalArgumentException(v);
	}
}
