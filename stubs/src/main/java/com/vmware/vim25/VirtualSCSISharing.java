// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualSCSISharing {
	@XmlEnumValue("noSharing")
	NO_SHARING("noSharing"),
	@XmlEnumValue("virtualSharing")
	VIRTUAL_SHARING("virtualSharing"),
	@XmlEnumValue("physicalSharing")
	PHYSICAL_SHARING("physicalSharing");

	private final String value;

	VirtualSCSISharing(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualSCSISharing fromValue(String v) {
		for (VirtualSCSISharing c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
