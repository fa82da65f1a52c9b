// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Lists only add, remove and assign, while the public enum also has indirectRemove;
 * fromValue("indirectRemove") therefore throws IllegalArgumentException here.
 */
@XmlEnum
public enum PropertyChangeOp {
	@XmlEnumValue("add")
	ADD("add"),
	@XmlEnumValue("remove")
	REMOVE("remove"),
	@XmlEnumValue("assign")
	ASSIGN("assign");

	private final String value;

	PropertyChangeOp(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static PropertyChangeOp fromValue(String v) {
		for (PropertyChangeOp c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
