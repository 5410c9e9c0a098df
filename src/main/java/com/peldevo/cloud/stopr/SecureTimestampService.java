/*
 * Builds OAuth nonces that start with the current timestamp in seconds and are padded with random
 * alphanumeric characters up to a fixed total length. Each nonce stays tied to its second but
 * still differs between requests made in that same second.
 */
package com.peldevo.cloud.stopr;

import java.security.SecureRandom;

import org.scribe.services.TimestampServiceImpl;

public class SecureTimestampService extends TimestampServiceImpl {
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int DEFAULT_NONCE_LENGTH = 30;

	/**
	 * Created by the first constructor call and shared by every instance afterwards.
	 */
	private static SecureRandom random;
	private int nonceLength;

	public SecureTimestampService() {
		this(DEFAULT_NONCE_LENGTH);
	}

	public SecureTimestampService(int nonceLength) {
		if (random == null) {
			random = new SecureRandom();
		}

		// A length of 0 falls back to 30. With a ten-character timestamp the default adds 20
		// random characters. A length shorter than the timestamp makes getRandomString throw
		// IllegalArgumentException.
		this.nonceLength = nonceLength == 0 ? DEFAULT_NONCE_LENGTH : nonceLength;
	}

	private String getRandomString(int length) throws IllegalArgumentException {
		if (length < 0) {
			throw new IllegalArgumentException("Length must be non-negative.");
		}
		StringBuilder result = new StringBuilder("");
		for (int i = 0; i < length; i++) {
			result.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return result.toString();
	}

	// Used for token nonces. It will keep the timestamp the same (and
	// unique) but add randomness to it.
	@Override
	public String getNonce() {
		String ts = getTimestampInSeconds();
		String randomString = getRandomString(this.nonceLength - ts.length());
		return ts + randomString;
	}
}
