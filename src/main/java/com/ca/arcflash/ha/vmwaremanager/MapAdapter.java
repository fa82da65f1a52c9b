/*
 * Converts the VM-to-snapshots map to and from a flat list of SnapBind entries for JAXB.
 * Marshalling writes one entry per map key. Unmarshalling merges entries that share a VM into one
 * sorted set.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MapAdapter extends
      XmlAdapter <SnapsList, HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>>> {

    @Override
    public SnapsList marshal(
            HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> v)
            throws Exception {
        SnapsList myList = new SnapsList();
        List<SnapBind> snapBinds = myList.getSnapBind();
        
        // Each entry copies the set's snapshots, in the set's sorted order, into the SnapBind
        // list.
        for (Map.Entry<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> e : v.entrySet()) {
        	  SnapBind sb = new SnapBind();
        	  sb.setVminfo(e.getKey());
        	  sb.getSnaps().addAll(e.getValue());
        	  snapBinds.add(sb);
        	}
        return myList;
    }
    
    @Override
    public HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> unmarshal(
            SnapsList v) throws Exception {
        HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> map = new HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>>();
        
        for (SnapBind e : v.getSnapBind()) {
       	    // Entries whose VM keys are equal by equals and hashCode share one TreeSet, so
       	    // duplicates collapse and snapshots follow the set's ordering. Example: two entries
       	    // for the same VM holding {a,b} and {b,c} produce one set {a,b,c}.
       	    SortedSet<VMSnapshotsInfo> sortedSet = map.get(e.getVminfo());
       	    if (sortedSet == null) {
       	        sortedSet = new TreeSet<VMSnapshotsInfo>();
       	        map.put(e.getVminfo(), sortedSet);
       	    }
       	    sortedSet.addAll(e.getSnaps());
      	}

        return map;
    }

}
