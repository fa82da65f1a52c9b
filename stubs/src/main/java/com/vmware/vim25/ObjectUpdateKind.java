// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ObjectUpdateKind {
	@XmlEnumValue("modify")
	MODIFY("modify"),
	@XmlEnumValue("enter")
	ENTER("enter"),
	@XmlEnumValue("leave")
	LEAVE("leave");

	private final String value;

	ObjectUpdateKind(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static ObjectUpdateKind fromValue(String v) {
		for (ObjectUpdateKind c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
