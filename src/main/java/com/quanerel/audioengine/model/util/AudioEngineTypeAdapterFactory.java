/*
 * Gson factory that swaps in custom adapters for Content, Account, Checkout and AudioEngineError.
 * Each custom adapter receives Gson's delegate adapter for its type, so it can fall back on plain
 * field mapping, and Content also receives a Chapter delegate. For any other type the result is
 * null, which tells Gson to try its remaining factories.
 */
package com.quanerel.audioengine.model.util;

import com.quanerel.audioengine.model.Account;
import com.quanerel.audioengine.model.AccountAdapter;
import com.quanerel.audioengine.model.AudioEngineError;
import com.quanerel.audioengine.model.AudioEngineErrorAdapter;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Checkout;
import com.quanerel.audioengine.model.CheckoutAdapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.ContentAdapter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class AudioEngineTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory when it looks up an adapter, so a wrapped adapter
        // cannot loop back into create.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        // The Chapter delegate is looked up on every call, even when the type is not Content.
        final TypeAdapter<Chapter> chapterDelegate = gson.getDelegateAdapter(this, new TypeToken<Chapter>(){});
        TypeAdapter adapter = null;
        try {
            if (type.getRawType() == Content.class) {
                adapter = (TypeAdapter<T>) new ContentAdapter((TypeAdapter<Content>) delegate, chapterDelegate);
            } else if (type.getRawType() == Account.class) {
                adapter = (TypeAdapter<T>) new AccountAdapter((TypeAdapter<Account>) delegate);
            }
            else if (type.getRawType() == Checkout.class) {
                adapter = (TypeAdapter<T>) new CheckoutAdapter((TypeAdapter<Checkout>) delegate);
            }
            else if (type.getRawType() == AudioEngineError.class) {
                adapter = (TypeAdapter<T>) new AudioEngineErrorAdapter((TypeAdapter<AudioEngineError>) delegate);
            }
        } catch (Exception e) {
            // If an adapter constructor throws, only the stack trace is printed and null is
            // returned, so Gson falls back to its other factories for that type.
            e.printStackTrace();
        }
        return adapter;
    }


}
