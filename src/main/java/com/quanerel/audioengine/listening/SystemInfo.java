/*
 * Gson-serializable record of the OS name, device and OS version; mOsName defaults to Android, and
 * the constructor's name argument fills mDevice.
 */
package com.quanerel.audioengine.listening;

import com.google.gson.annotations.SerializedName;

public class SystemInfo {
    @SerializedName("name")
    public String mOsName = "Android";
    @SerializedName("device")
    public String mDevice;
    @SerializedName("os_version")
    public String mOsVersion;

    public SystemInfo(String name, String version){
        mDevice = name;
        mOsVersion = version;
    }
}
