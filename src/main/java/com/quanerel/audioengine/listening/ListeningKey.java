/*
 * Key response: the partner name and the key that authorizes event uploads.
 */
package com.quanerel.audioengine.listening;

import com.google.gson.annotations.SerializedName;

public class ListeningKey {

    @SerializedName("partner_name")
    public String mPartnerName;

    @SerializedName("key")
    public String mKey;

}
