/*
 * Gson reads and writes the four private fields by reflection under their JSON names. No accessors
 * are declared, and @Expose marks each field for Gson instances that handle only exposed fields.
 */
package velvitro.reader.logIn.model.network.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A device registered for a user of a library (body and answer of the activation calls).
 */
public class ActivationDevice {

    @Expose
    @SerializedName("deviceId")
    private String deviceId;
    @Expose
    @SerializedName("clientCode")
    private String clientCode;
    @Expose
    @SerializedName("userId")
    private String userId;
    @Expose
    @SerializedName("deviceName")
    private String deviceName;
}
