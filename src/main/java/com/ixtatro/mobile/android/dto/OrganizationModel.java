/*
 * A serializable organization record: id, subdomain and display label, mapped by Gson annotations
 * to the JSON keys "id", "subdomain" and "label". @Expose only matters when Gson is built to
 * exclude fields without it; all three fields carry it here. toString returns the label, so a
 * widget that renders items through toString, such as an ArrayAdapter, shows the label.
 */
package com.ixtatro.mobile.android.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The Class OrganizationModel.
 *
 */
public class OrganizationModel implements Serializable {

	/** The id. */
	@SerializedName("id")
	@Expose
	private String id;

	/** The sub domain name. */
	@SerializedName("subdomain")
	@Expose
	private String subDomainName;

	/** The org label. */
	@SerializedName("label")
	@Expose
	private String orgLabel;

	/**
	 * Instantiates a new organization model.
	 *
	 * @param id the id
	 * @param subDomainName the sub domain name
	 * @param orgLabel the org label
	 */
	public OrganizationModel(String id, String subDomainName, String orgLabel) {
		// The arguments are stored as given, with no null or empty checks.
		this.id = id;
		this.subDomainName = subDomainName;
		this.orgLabel = orgLabel;
	}

	/**
	 * Instantiates a new organization model.
	 */
	public OrganizationModel() {
	}

	/**
	 * Gets the org label.
	 *
	 * @return the org label
	 */
	public String getOrgLabel() {
		return orgLabel;
	}

	/**
	 * Sets the org label.
	 *
	 * @param orgLabel the new org label
	 */
	public void setOrgLabel(String orgLabel) {
		this.orgLabel = orgLabel;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns null when no label has been set, and a list showing this object then renders
		// that null.
		return orgLabel;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the sub domain name.
	 *
	 * @return the sub domain name
	 */
	public String getSubDomainName() {
		return subDomainName;
	}

	/**
	 * Sets the sub domain name.
	 *
	 * @param subDomainName the new sub domain name
	 */
	public void setSubDomainName(String subDomainName) {
		this.subDomainName = subDomainName;
	}
}
