/*
 * Plain holder for a snapshot's URL and name. Both are null until set, and no logic ties them
 * together.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class Snapshot_Info {

	private String snapshotURL = null;
	private String snapshotName = null;

	
	public String getsnapshotURL() {
		
		return this.snapshotURL;
		
	}
	
	public void setsnapshotURL(String snapshotURL) {
		
		this.snapshotURL = snapshotURL;
		
	}
	
	public String getsnapshotName() {
		
		return this.snapshotName;
		
	}
	
	public void setsnapshotName(String snapshotName) {
		
		this.snapshotName = snapshotName;
		
	}
}
