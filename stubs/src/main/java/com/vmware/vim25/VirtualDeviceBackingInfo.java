// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({ VirtualDeviceDeviceBackingInfo.class, VirtualDeviceFileBackingInfo.class, VirtualDiskFlatVer2BackingInfo.class, VirtualDiskRawDiskMappingVer1BackingInfo.class, VirtualDiskSeSparseBackingInfo.class, VirtualEthernetCardNetworkBackingInfo.class, VirtualEthernetCardDistributedVirtualPortBackingInfo.class, VirtualCdromIsoBackingInfo.class, VirtualDeviceRemoteDeviceBackingInfo.class, VirtualCdromRemotePassthroughBackingInfo.class, VirtualSerialPortFileBackingInfo.class })
public class VirtualDeviceBackingInfo extends DynamicData {
}
