/*
 * Gson type adapter that converts Checkout to and from JSON. Dates are parsed and formatted with
 * one shared SimpleDateFormat pattern that has second precision and no zone, so they are read and
 * written in the JVM default time zone. Reading maps each known key to its field and skips the
 * rest. Writing emits a fixed set of keys.
 */
package com.quanerel.audioengine.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckoutAdapter extends TypeAdapter<Checkout> {

    private TypeAdapter<Checkout> delegate;
    private Gson gson;
    /**
     * SimpleDateFormat is not thread-safe, so one adapter instance should not parse or format from
     * several threads at once.
     */
    private SimpleDateFormat df;

    public CheckoutAdapter(TypeAdapter<Checkout> delegate) {
        this.delegate = delegate;
        this.gson = new GsonBuilder().create();
        // DateFormat.parse reads from the start of the text and ignores anything trailing, so
        // input with fractional seconds or a zone suffix after the seconds still parses, but those
        // trailing parts are dropped.
        this.df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    @Override
    public Checkout read(JsonReader reader) throws IOException {
        Checkout checkout = new Checkout();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The id keys are read with nextString, which also accepts numbers as text but fails
            // on a JSON null.
            if (name.equals("id")) {
                checkout.id = reader.nextString();
            } else if (name.equals("audiobook_id")) {
                checkout.contentId = reader.nextString();
            } else if (name.equals("consumer_key")) {
                checkout.consumerId = reader.nextString();
            } else if (name.equals("account_id")) {
                checkout.accountId = reader.nextString();
            } else if (name.equals("loan_period_minutes")) {
                // nextInt fails on a JSON null here, unlike the date keys, which allow null.
                checkout.loanPeriod = reader.nextInt();
            } else if (name.equals("checkout_date")) {
                // A null date is consumed and the field stays null.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    try {
                        checkout.checkoutDate = df.parse(reader.nextString());
                    } catch (ParseException e) {
                        // Wraps the ParseException in Gson's unchecked JsonParseException, which
                        // ends the whole read.
                        throw new JsonParseException("Exception parsing checkout date: " + e.getMessage());
                    }
                }
            } else if (name.equals("checkin_date")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    try {
                        checkout.checkinDate = df.parse(reader.nextString());
                    } catch (ParseException e) {
                        throw new JsonParseException("Exception parsing checkin date: " + e.getMessage());
                    }
                }
            } else {
                // expiration_date is not a handled key, so it is skipped here and read never sets
                // expirationDate.
                reader.skipValue();
            }
        }
        reader.endObject();
        return checkout;
    }

    @Override
    public void write(JsonWriter out, Checkout checkout) throws IOException {

        // Neither id nor expirationDate is written, and the checkout and checkin dates are
        // included only when set.
        out.beginObject();

        out.name(Checkout.ACCOUNT_ID_ATTR).value(checkout.accountId);
        out.name(Checkout.CONSUMER_ID_ATTR).value(checkout.consumerId);
        out.name(Checkout.CONTENT_ID_ATTR).value(checkout.contentId);
        if (checkout.checkoutDate != null) {
            out.name(Checkout.CHECKOUT_DATE_ATTR).value(df.format(checkout.checkoutDate));
        }
        if (checkout.checkinDate != null) {
            out.name(Checkout.CHECKIN_DATE_ATTR).value(df.format(checkout.checkinDate));
        }
        // Written last; a Checkout from the no-argument constructor sends 0 unless loanPeriod was
        // changed.
        out.name(Checkout.LOAN_PERIOD_ATTR).value(checkout.loanPeriod);

        out.endObject();
    }
}
