/*
 * JSON body of one upload: device id, partner name, engine and system info, and the events.
 */
package com.quanerel.audioengine.listening;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ListenedEventsBundle {
    @SerializedName("events")
    public Object[] mEvents;

    @SerializedName("udid")
    public String mUuID;

    @SerializedName("partner_name")
    public String mPartnerName;

    @SerializedName("audioengine")
    public AudioEngineInfo mAudioEngineInfo;

    @SerializedName("system")
    public SystemInfo mSystemInfo;


    protected ListenedEventsBundle(String p_UUID, String p_PartnerName, AudioEngineInfo audioEngineInfo, SystemInfo systemInfo, ArrayList<ListenedEvent> eventArray) {
        this.mUuID = p_UUID;
        this.mPartnerName = p_PartnerName;
        this.mAudioEngineInfo = audioEngineInfo;
        this.mSystemInfo = systemInfo;
        // Copies the list into a new array, so later changes to the list do not alter the bundle.
        this.mEvents = eventArray.toArray();
    }
}
