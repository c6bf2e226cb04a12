/*
 * A serializable data holder for one package record: the owning organization's id, name and label,
 * a numeric package id, a package number string and a long timestamp. It has no logic. Every field
 * keeps its Java default (null for the strings, 0 for the numbers) until its setter runs. The
 * getters return whatever was stored, null included.
 */
package com.ixtatro.mobile.android.dto;

import java.io.Serializable;

/**
 * The Class EZTPackage.
 *
 */
public class EZTPackage implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The org id. */
	private String orgId;
	
	/** The org name. */
	private String orgName;
	
	/** The package id. */
	private int packageID;
	
	/** The package no. */
	private String packageNo;
	
	/** The timestamp. */
	private long timestamp;
	
	/** The org label. */
	private String orgLabel;

	/**
	 * Gets the org id.
	 *
	 * @return the org id
	 */
	public String getOrgId() {
		return orgId;
	}

	/**
	 * Sets the org id.
	 *
	 * @param orgId the new org id
	 */
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * Gets the org name.
	 *
	 * @return the org name
	 */
	public String getOrgName() {
		return orgName;
	}

	/**
	 * Sets the org name.
	 *
	 * @param orgName the new org name
	 */
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Gets the package id.
	 *
	 * @return the package id
	 */
	public int getPackageID() {
		// packageID is a primitive int that defaults to 0, so an object whose id was never set
		// reads the same as one set to 0.
		return packageID;
	}

	/**
	 * Sets the package id.
	 *
	 * @param packageID the new package id
	 */
	public void setPackageID(int packageID) {
		this.packageID = packageID;
	}

	/**
	 * Gets the package no.
	 *
	 * @return the package no
	 */
	public String getPackageNo() {
		return packageNo;
	}

	/**
	 * Sets the package no.
	 *
	 * @param packageNo the new package no
	 */
	public void setPackageNo(String packageNo) {
		this.packageNo = packageNo;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public long getTimestamp() {
		// The class gives the timestamp no unit or time base; it stays 0L until setTimestamp is
		// called.
		return timestamp;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp the new timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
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
}
