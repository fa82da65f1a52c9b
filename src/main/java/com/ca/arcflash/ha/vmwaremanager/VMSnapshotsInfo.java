package com.ca.arcflash.ha.vmwaremanager;

/**
 * A snapshot in the snapshot list written by SnapshotsWrapper; kept in a sorted set, ordered by
 * snapshot id.
 */
public class VMSnapshotsInfo implements Comparable<VMSnapshotsInfo> {
	private String snapshotId;
	private String snapshotName;

	public String getSnapshotId() {
		return snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	@Override
	public int compareTo(VMSnapshotsInfo other) {
		// String.valueOf turns a null id into the text "null" instead of throwing. Order is by
		// text, so "10" sorts before "9", and in a sorted set two entries with the same id count
		// as one.
		return String.valueOf(snapshotId).compareTo(String.valueOf(other.snapshotId));
	}
}
