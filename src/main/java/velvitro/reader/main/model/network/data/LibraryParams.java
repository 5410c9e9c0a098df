/*
 * Gson maps a library id and a JSON object of string names and string values onto these fields.
 */
package velvitro.reader.main.model.network.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The parameters the platform holds for one library: name and value pairs.
 */
public class LibraryParams {

    @Expose
    @SerializedName("libraryId")
    private String libraryId;
    /**
     * Null when the JSON has no params object.
     */
    @Expose
    @SerializedName("params")
    private Map<String, String> params;
}
