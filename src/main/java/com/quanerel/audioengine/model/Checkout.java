/*
 * Loan record that ties an account and a consumer key to an audiobook id, with the loan length in
 * minutes and checkout, checkin and expiration dates. The attribute constants name the JSON keys
 * and are used both in SerializedName and by CheckoutAdapter when writing.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Checkout {

	public static final String ID_ATTR = "id";
	public static final String CONTENT_ID_ATTR = "audiobook_id";
	public static final String ACCOUNT_ID_ATTR = "account_id";
	public static final String CONSUMER_ID_ATTR = "consumer_key";
	public static final String LOAN_PERIOD_ATTR = "loan_period_minutes";
	public static final String CHECKOUT_DATE_ATTR = "checkout_date";
	public static final String CHECKIN_DATE_ATTR = "checkin_date";
	public static final String EXPIRATION_DATE_ATTR = "expiration_date";
	
	public String id;
	
	@SerializedName(CONTENT_ID_ATTR)
	public String contentId;
	
	@SerializedName(ACCOUNT_ID_ATTR)
	public String accountId;
	
	@SerializedName(CONSUMER_ID_ATTR)
	public String consumerId;
	
	@SerializedName(LOAN_PERIOD_ATTR)
	public Integer loanPeriod;
	
	@SerializedName(CHECKOUT_DATE_ATTR)
	public Date checkoutDate;
	
	@SerializedName(CHECKIN_DATE_ATTR)
	public Date checkinDate;
	
	@SerializedName(EXPIRATION_DATE_ATTR)
	public Date expirationDate;
	
	/**
	 * Only this constructor defaults loanPeriod to 0.
	 */
	public Checkout() {
		this.loanPeriod = 0;
	}
	
	/**
	 * Leaves loanPeriod null, unlike the no-argument constructor.
	 */
	public Checkout(String accountId, String consumerId, String contentId) {
		this.accountId = accountId;
		this.consumerId = consumerId;
		this.contentId = contentId;
	}
	
	public Checkout(String accountId, String consumerId, String contentId, Integer loanPeriod) {
		this.accountId = accountId;
		this.consumerId = consumerId;
		this.contentId = contentId;
		this.loanPeriod = loanPeriod;
	}
}
