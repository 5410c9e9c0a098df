/*
 * Gson model of a content item's license counts, metadata signature and account, keyed by the
 * constant names declared here.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class ContentInfo {
	public static final String 
	METADATA_SIG_ATTR = "metadata_sig",
	TOTAL_LICENSES_ATTR = "total_licenses",
	IN_USE_LICENSES_ATTR = "in_use_licenses",
	CONTENT_ID_ATTR = "audiobook_id";
	public Integer id;
	@SerializedName(CONTENT_ID_ATTR)
	public String contentId;
	@SerializedName(IN_USE_LICENSES_ATTR)
	public Integer licensesInUse = new Integer(0);
	@SerializedName(TOTAL_LICENSES_ATTR)
	public Integer totalLicenses = new Integer(0);
	@SerializedName(METADATA_SIG_ATTR)
	public String contentSignature;
	public String accountId;
}
