// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum HostSystemConnectionState {
	@XmlEnumValue("connected")
	CONNECTED("connected"),
	@XmlEnumValue("notResponding")
	NOT_RESPONDING("notResponding"),
	@XmlEnumValue("disconnected")
	DISCONNECTED("disconnected");

	private final String value;

	HostSystemConnectionState(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static HostSystemConnectionState fromValue(String v) {
		for (HostSystemConnectionState c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
