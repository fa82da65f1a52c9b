// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only some of the public class's fields; multipathInfo, for example, is absent, so callers
 * see only these four.
 */
public class HostStorageDeviceInfo extends DynamicData {
	protected List<ScsiLun> scsiLun;
	protected HostPlugStoreTopologyInfo plugStoreTopology;
	protected HostScsiTopology scsiTopology;
	protected List<HostHostBusAdapter> hostBusAdapter;

	public List<ScsiLun> getScsiLun() {
		if (scsiLun == null) {
			scsiLun = new ArrayList<ScsiLun>();
		}
		return scsiLun;
	}

	public HostPlugStoreTopologyInfo getPlugStoreTopology() {
		return plugStoreTopology;
	}

	public void setPlugStoreTopology(HostPlugStoreTopologyInfo value) {
		this.plugStoreTopology = value;
	}

	public HostScsiTopology getScsiTopology() {
		return scsiTopology;
	}

	public void setScsiTopology(HostScsiTopology value) {
		this.scsiTopology = value;
	}

	public List<HostHostBusAdapter> getHostBusAdapter() {
		if (hostBusAdapter == null) {
			hostBusAdapter = new ArrayList<HostHostBusAdapter>();
		}
		return hostBusAdapter;
	}
}
