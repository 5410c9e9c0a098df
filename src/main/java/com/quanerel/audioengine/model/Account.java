/*
 * Plain data holder for an account as exchanged as JSON through Gson: an id, a display name,
 * content infos kept under the licenses key, and purchases. Fields are public, and every
 * constructor sets the fields it does not take to null.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

public class Account {

	public static final String ID_ATTR = "id";
	public static final String NAME_ATTR = "name";
	/**
	 * Maps contentInfo to the JSON key licenses; AccountAdapter.read matches the same literal.
	 */
	public static final String CONTENT_INFO_ATTR = "licenses";
	public static final String PURCHASES_ATTR = "purchases";

	public Long id;
	public String name;

	@SerializedName(CONTENT_INFO_ATTR)
	public Collection<ContentInfo> contentInfo;

	public Collection<Purchase> purchases;
	
	public Account() {

		this.id = null;
		this.name = null;
		this.contentInfo = null;
		this.purchases = null;
	}
	
	public Account(Long id) {
		this.id = id;
		this.name = null;
		this.contentInfo = null;
		this.purchases = null;
	}

	public Account(Long id, String name) {
		this.id = id;
		this.name = name;
		this.contentInfo = null;
		this.purchases = null;
	}

	public Account(Long id, String name, List<ContentInfo> licenses) {
		this.id = id;
		this.name = name;
		this.contentInfo = licenses;
		this.purchases = null;
	}

	public Account(Long id, String name, List<ContentInfo> licenses, List<Purchase> purchases) {
		this.id = id;
		this.name = name;
		this.contentInfo = licenses;
		this.purchases = purchases;
	}

	/**
	 * Returns only the name, which is null for accounts built without one.
	 */
	@Override
	public String toString() {
		return name;
	}
}
