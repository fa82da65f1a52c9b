// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostListSummaryConfigSummary extends DynamicData {
	protected AboutInfo product;

	public AboutInfo getProduct() {
		return product;
	}

	public void setProduct(AboutInfo value) {
		this.product = value;
	}
}
