/*
 * Holds one device activation in fields that only the constructor sets; native code calls the
 * constructor, and the getters just read the fields back.
 */
package com.peldevo.reader.jni;

/**
 * Data Logics RMActivationRecord JNI class.
 * A simple JavaBean describing one activation of this device; created by native code.
 */
public class RMActivationRecord {

	private String userID;
	private String username;
	private String authProvider;
	private boolean hasCredentials;
	/**
	 * The certificate arrays are stored and returned as the same references, so a caller that
	 * writes into a returned array changes this record.
	 */
	private byte[] userCertificate;
	private byte[] authenticationCertificate;

	/**
	 * Every value is kept exactly as passed, nulls included, with no checks.
	 */
	public RMActivationRecord(String userID, String username, String authProvider, boolean hasCredentials,
			byte[] userCertificate, byte[] authenticationCertificate) {
		this.userID = userID;
		this.username = username;
		this.authProvider = authProvider;
		this.hasCredentials = hasCredentials;
		this.userCertificate = userCertificate;
		this.authenticationCertificate = authenticationCertificate;
	}

	/** The activated user's ID, "urn:uuid:" followed by the UUID. */
	public String getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getAuthProvider() {
		return authProvider;
	}

	/** True if the activation was made with a user's credentials (not anonymously). */
	public boolean getHasCredentials() {
		return hasCredentials;
	}

	public byte[] getUserCertificate() {
		return userCertificate;
	}

	public byte[] getAuthenticationCertificate() {
		return authenticationCertificate;
	}
}
