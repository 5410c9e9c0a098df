/*
 * Gson fills these private fields by reflection from one entry of the activation list.
 */
package velvitro.reader.logIn.model.network.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One activation in the list of a user's activated devices.
 */
public class DeviceActivationItem {

    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    @Expose
    @SerializedName("deviceName")
    private String deviceName;
    /**
     * A number in the JSON; 0 when absent.
     */
    @Expose
    @SerializedName("activationDate")
    private long activationDate;
}
