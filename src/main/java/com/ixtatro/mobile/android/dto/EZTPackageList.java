/*
 * Wraps an ArrayList of EZTPackage in a serializable object and forwards clear, size and add to
 * it. The list is created with the object, so a new instance is empty rather than null.
 */
package com.ixtatro.mobile.android.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class EZTPackageList.
 *
 */
public class EZTPackageList implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The packages. */
	private ArrayList<EZTPackage> packages = new ArrayList<EZTPackage>();

	/**
	 * Gets the packages.
	 *
	 * @return the packages
	 */
	public ArrayList<EZTPackage> getPackages() {
		// Returns the live list rather than a copy, so callers that change it change this object
		// too.
		return packages;
	}

	/**
	 * Sets the packages.
	 *
	 * @param packages the new packages
	 */
	public void setPackages(ArrayList<EZTPackage> packages) {
		// After a null is passed here, clear, size and add throw NullPointerException.
		this.packages = packages;
	}

	/**
	 * Clear.
	 */
	public void clear() {
		this.packages.clear();
	}

	/**
	 * Size.
	 *
	 * @return the int
	 */
	public int size() {
		return this.packages.size();
	}

	/**
	 * Adds the package.
	 *
	 * @param eztPackage the package
	 * @return true, if successful
	 */
	public boolean add(EZTPackage eztPackage) {
		// Returns ArrayList.add's result, which is always true; duplicates and nulls are kept.
		return this.packages.add(eztPackage);
	}
}
