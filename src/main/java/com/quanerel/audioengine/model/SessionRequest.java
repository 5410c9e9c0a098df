/*
 * Session request body with a consumer key and account ids.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class SessionRequest {
	public static final String 
	ACCOUNT_IDS_KEY 				= "account_ids",
	CONSUMER_KEY_ATTR 				= "consumer_key";

	@SerializedName(CONSUMER_KEY_ATTR)
	public String consumerKey;
	/**
	 * Starts as a one-element array whose only slot is null until set.
	 */
	@SerializedName(ACCOUNT_IDS_KEY)
	public String[] accountIds = new String[1];
}
