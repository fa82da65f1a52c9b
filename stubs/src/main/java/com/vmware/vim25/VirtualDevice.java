// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Unlike the vim25 VirtualDevice, this stub has no slotInfo property, so calls to getSlotInfo or
 * setSlotInfo build only against the library.
 */
@XmlSeeAlso({ VirtualController.class, VirtualSCSIController.class, ParaVirtualSCSIController.class, VirtualBusLogicController.class, VirtualLsiLogicController.class, VirtualLsiLogicSASController.class, VirtualIDEController.class, VirtualSATAController.class, VirtualDisk.class, VirtualEthernetCard.class, VirtualE1000.class, VirtualE1000E.class, VirtualPCNet32.class, VirtualVmxnet2.class, VirtualVmxnet3.class, VirtualSriovEthernetCard.class, VirtualCdrom.class, VirtualSerialPort.class })
public class VirtualDevice extends DynamicData {
	protected VirtualDeviceBackingInfo backing;
	protected Integer controllerKey;
	protected Description deviceInfo;
	protected int key;
	protected Integer unitNumber;
	protected VirtualDeviceConnectInfo connectable;

	public VirtualDeviceBackingInfo getBacking() {
		return backing;
	}

	public void setBacking(VirtualDeviceBackingInfo value) {
		this.backing = value;
	}

	public Integer getControllerKey() {
		return controllerKey;
	}

	public void setControllerKey(Integer value) {
		this.controllerKey = value;
	}

	public Description getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(Description value) {
		this.deviceInfo = value;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int value) {
		this.key = value;
	}

	public Integer getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(Integer value) {
		this.unitNumber = value;
	}

	public VirtualDeviceConnectInfo getConnectable() {
		return connectable;
	}

	public void setConnectable(VirtualDeviceConnectInfo value) {
		this.connectable = value;
	}
}
