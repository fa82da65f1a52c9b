// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDiskVFlashCacheConfigInfo extends DynamicData {
	protected Long reservationInMB;

	public Long getReservationInMB() {
		return reservationInMB;
	}

	public void setReservationInMB(Long value) {
		this.reservationInMB = value;
	}
}
