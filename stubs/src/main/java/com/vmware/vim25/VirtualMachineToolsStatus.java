// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VirtualMachineToolsStatus {
	@XmlEnumValue("toolsNotInstalled")
	TOOLS_NOT_INSTALLED("toolsNotInstalled"),
	@XmlEnumValue("toolsNotRunning")
	TOOLS_NOT_RUNNING("toolsNotRunning"),
	@XmlEnumValue("toolsOld")
	TOOLS_OLD("toolsOld"),
	@XmlEnumValue("toolsOk")
	TOOLS_OK("toolsOk");

	private final String value;

	VirtualMachineToolsStatus(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualMachineToolsStatus fromValue(String v) {
		for (VirtualMachineToolsStatus c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
