/*
 * Gson type adapter that reads an Account field by field from a JSON object and passes writing
 * unchanged to the delegate adapter it was built with. Reading takes id, name and the licenses
 * array. Each element of that array is decoded as ContentInfo by a separate default Gson instance.
 * Any other key, purchases included, is skipped, so purchases is always null after a read.
 */
package com.quanerel.audioengine.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends TypeAdapter<Account> {

    private TypeAdapter<Account> delegate;
    private Gson gson;

    public AccountAdapter(TypeAdapter<Account> delegate) {
        this.delegate = delegate;
        // A plain Gson with no custom adapters registered, used only for the ContentInfo elements.
        gson = new GsonBuilder().create();
    }

    @Override
    public Account read(JsonReader reader) throws IOException {
        Account account = new Account();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys are matched against literals rather than the Account constants; nextLong also
            // accepts a number given as a string.
            if (name.equals("id")) {
                account.id = reader.nextLong();
            } else if (name.equals("name")) {
                account.name = reader.nextString();
            } else if (name.equals("licenses")) {
                List<ContentInfo> acctContentInfoList = new ArrayList<ContentInfo>();

                reader.beginArray();
                while (reader.hasNext()) {
                    ContentInfo curAccountContentInfo = gson.fromJson(reader, ContentInfo.class);
                    acctContentInfoList.add(curAccountContentInfo);
                }
                reader.endArray();
                // An empty array yields an empty list, not null; a licenses value of JSON null
                // fails at beginArray.
                account.contentInfo = acctContentInfoList;
            } else {
                // Unknown keys are skipped, so extra fields in the payload do not fail the read.
                reader.skipValue();
            }
        }
        reader.endObject();
        return account;
    }

    @Override
    public void write(JsonWriter out, Account value) throws IOException {
        delegate.write(out, value);
    }
}
