/*
 * Gson type adapter that builds an AudioEngineError from a JSON object and passes writing
 * unchanged to its delegate. The JSON error_number becomes the code, and message becomes the
 * message. Other keys are skipped, and a missing key leaves its field unset.
 */
package com.quanerel.audioengine.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AudioEngineErrorAdapter extends TypeAdapter<AudioEngineError> {

    private TypeAdapter<AudioEngineError> delegate;

    public AudioEngineErrorAdapter(TypeAdapter<AudioEngineError> delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public AudioEngineError read(JsonReader reader) throws IOException {
        AudioEngineError error = new AudioEngineError();
        reader.beginObject();
        while (reader.hasNext()) {
        	String name = reader.nextName();
            if (name.equals("error_number")) {
                error.code = reader.nextInt();
            } else if (name.equals("message")) {
                error.message = reader.nextString();
            } else if (name.equals("code")) {
            	error.shortMessage = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return error;
    }

    @Override
    public void write(JsonWriter out, AudioEngineError value) throws IOException {
        delegate.write(out, value);
    }
}
