/*
 * A Gson-mapped library entry whose public fields are read directly. @Expose keeps each field when
 * Gson is set to handle only exposed fields.
 */
package velvitro.reader.logIn.model.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A library the app can log in to: its id, address, licence logo and the apps it serves.
 */
public class ClientLibrary {

    @Expose
    @SerializedName("clientId")
    public String clientId;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("logoLicense")
    public String logoLicense;
    /**
     * A JSON array of app ids; null when the field is absent.
     */
    @Expose
    @SerializedName("appsId")
    public String[] appsId;
}
