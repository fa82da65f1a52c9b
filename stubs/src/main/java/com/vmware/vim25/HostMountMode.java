// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum HostMountMode {
	@XmlEnumValue("readWrite")
	READ_WRITE("readWrite"),
	@XmlEnumValue("readOnly")
	READ_ONLY("readOnly");

	private final String value;

	HostMountMode(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static HostMountMode fromValue(String v) {
		for (HostMountMode c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
