/*
 * Gson model of a purchase holding only its id.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class Purchase {
	public static final String 
	ID_ATTR = "id";
	@SerializedName(ID_ATTR)
	private String id;
}
