/*
 * Gson deserializer for Date that turns an empty JSON string into null instead of failing. Any
 * other string is parsed with the pattern "yyyy-MM-dd" or with the pattern passed to the
 * constructor.
 */
package com.quanerel.audioengine.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SeriouslyThoughEmptyStringsAreNotDatesDeserializer implements JsonDeserializer<Date> {

    private SimpleDateFormat dateFormatter;
    private String dateFormat = "yyyy-MM-dd";

    public SeriouslyThoughEmptyStringsAreNotDatesDeserializer() {

    }

    public SeriouslyThoughEmptyStringsAreNotDatesDeserializer(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // The formatter is rebuilt on every call from the current pattern.
        dateFormatter = new SimpleDateFormat(dateFormat);
        Date date = null;
        if(!json.getAsString().equals("")) {
            try {
                date =  dateFormatter.parse(json.getAsString());
            } catch (ParseException e) {
                // A mismatch is rethrown with the parser's message; for example "2020/01/05"
                // against yyyy-MM-dd stops at the slash.
                throw new JsonParseException(e.getMessage());
            }

        }
        return date;
    }
}
