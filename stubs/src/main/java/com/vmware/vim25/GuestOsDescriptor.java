// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds five descriptor properties, whereas the library's GuestOsDescriptor has many more, such as
 * family and memory limits.
 */
public class GuestOsDescriptor extends DynamicData {
	protected String fullName;
	protected String id;
	protected String recommendedEthernetCard;
	protected String recommendedSCSIController;
	protected List<String> supportedEthernetCard;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getRecommendedEthernetCard() {
		return recommendedEthernetCard;
	}

	public void setRecommendedEthernetCard(String value) {
		this.recommendedEthernetCard = value;
	}

	public String getRecommendedSCSIController() {
		return recommendedSCSIController;
	}

	public void setRecommendedSCSIController(String value) {
		this.recommendedSCSIController = value;
	}

	public List<String> getSupportedEthernetCard() {
		if (supportedEthernetCard == null) {
			supportedEthernetCard = new ArrayList<String>();
		}
		return supportedEthernetCard;
	}
}
