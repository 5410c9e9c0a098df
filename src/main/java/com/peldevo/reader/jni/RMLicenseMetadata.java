/*
 * Holds eight license strings that are set once by the constructor and read back through getters.
 * The class has no setters, and each value is kept exactly as passed, null included.
 */
package com.peldevo.reader.jni;

/**
 * Data Logics RMLicenseMetadata JNI class.
 * A simple JavaBean used for fulfilling books
 *
 */
public class RMLicenseMetadata {

	private String userID;
	private String resourceID;
	private String voucherID;
	private String licenseURL;
	private String operatorURL;
	private String fulfillmentID;
	private String distributorID;
	private String licensee;

	/**
	 * All eight parameters are Strings, so arguments passed in the wrong order still compile and
	 * simply land in the wrong getter.
	 */
	public RMLicenseMetadata(String userID, String resourceID, String voucherID,
            String licenseURL, String operatorURL, String fulfillmentID,
            String distributorID, String licensee) {
		this.userID = userID;
		this.resourceID = resourceID;
		this.voucherID = voucherID;
		this.licenseURL = licenseURL;
		this.operatorURL = operatorURL;
		this.fulfillmentID = fulfillmentID;
		this.distributorID = distributorID;
		this.licensee = licensee;
	}

	public String getUserID() {
		return userID;
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getVoucherID() {
		return voucherID;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public String getOperatorURL() {
		return operatorURL;
	}

	public String getFulfillmentID() {
		return fulfillmentID;
	}

	public String getDistributorID() {
		return distributorID;
	}

	public String getLicensee() {
		return licensee;
	}
}
