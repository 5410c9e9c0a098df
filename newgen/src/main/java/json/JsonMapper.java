/*
 * Serialises with one Gson instance per mapper; fromJson takes a Class, so it suits non-generic
 * types.
 */
package json;

import com.google.gson.Gson;

/**
 * Turns objects into JSON and back (Gson).
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
