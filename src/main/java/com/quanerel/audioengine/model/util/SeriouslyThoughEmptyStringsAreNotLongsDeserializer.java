/*
 * Gson deserializer for Long that reads an empty JSON string as 0 and reads any other element as a
 * long.
 */
package com.quanerel.audioengine.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SeriouslyThoughEmptyStringsAreNotLongsDeserializer implements JsonDeserializer<Long> {


    @Override
    public Long deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Because "" gives 0, an empty value and a real zero look the same afterwards.
        Long longValue = 0L;
        if(!json.getAsString().equals("")) {
            longValue = json.getAsLong();
        }
        return longValue;
    }
}
