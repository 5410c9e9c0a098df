/*
 * SDK and API version strings, sent with each uploaded event bundle under sdk_version and
 * api_version.
 */
package com.quanerel.audioengine.listening;

import com.google.gson.annotations.SerializedName;

public class AudioEngineInfo {

    @SerializedName("sdk_version")
    public String mSdkVersion;

    @SerializedName("api_version")
    public String mApiVersion;

    public AudioEngineInfo(String sdkVersion, String apiVersion) {
        mSdkVersion = sdkVersion;
        mApiVersion = apiVersion;
    }
}
