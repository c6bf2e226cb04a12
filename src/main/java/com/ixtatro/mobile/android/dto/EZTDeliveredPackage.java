/*
 * Holds one delivered or failed package record as plain serializable fields, with no logic of its
 * own. LogoutPackage builds these for failed packages before saving them, and SyncDataTask reads
 * them back to send to the portal. For a failed package, packageNo carries the photo's file path
 * and failedPackageNo the barcode that was scanned. For a delivered package, SyncDataTask puts
 * packageNo into the upload URL.
 */
package com.ixtatro.mobile.android.dto;

import java.io.Serializable;

/**
 * The Class EZTDeliveredPackage, a delivered or failed package waiting to be synced.
 *
 */
public class EZTDeliveredPackage implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The notes (the recipient's name). */
	private String notes;

	/** The package no, or the image path of a failed package. */
	private String packageNo;

	/** The failed package no. */
	private String failedPackageNo;

	/** The signature. */
	private String signature;

	/** The org name. */
	private String orgName;

	/** The timestamp. */
	private long timestamp;

	/**
	 * Gets the notes.
	 *
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Sets the notes.
	 *
	 * @param notes the new notes
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Gets the package no.
	 *
	 * @return the package no
	 */
	public String getPackageNo() {
		// SyncDataTask passes this value to uploadImage as the file to send for a failed package,
		// and otherwise uses it as the path segment of the delivery URL.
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
	 * Gets the failed package no.
	 *
	 * @return the failed package no
	 */
	public String getFailedPackageNo() {
		return failedPackageNo;
	}

	/**
	 * Sets the failed package no.
	 *
	 * @param failedPackageNo the new failed package no
	 */
	public void setFailedPackageNo(String failedPackageNo) {
		this.failedPackageNo = failedPackageNo;
	}

	/**
	 * Gets the signature.
	 *
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Sets the signature.
	 *
	 * @param signature the new signature
	 */
	public void setSignature(String signature) {
		this.signature = signature;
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
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public long getTimestamp() {
		// LogoutPackage sets this from System.currentTimeMillis(); SyncDataTask formats it as
		// "yyyy-MM-dd HH:mm:ss" for deliveries but sends the raw number as text for failed
		// packages.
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
}
