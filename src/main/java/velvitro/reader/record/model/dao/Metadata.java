/*
 * Groups a metadata name with its list of MetaDataValue entries, converted from a MetadataDto or
 * restored from a Parcel. Conversion nests: fromEntries maps each DTO to a Metadata, and that
 * constructor calls MetaDataValue.fromEntries for the values. As a result, a DTO whose values list
 * is null yields an empty list here, not null.
 */
package velvitro.reader.record.model.dao;

import android.os.Parcel;
import android.os.Parcelable;

import model.MetadataDto;

import java.util.ArrayList;
import java.util.List;

public class Metadata implements Parcelable {

    private String name;
    private ArrayList<MetaDataValue> values;

    Metadata(MetadataDto metadata) {
        this.name = metadata.name;
        this.values = MetaDataValue.fromEntries(metadata.values);
    }

    public static List<Metadata> fromEntries(List<MetadataDto> entries) {
        List<Metadata> metadata = new ArrayList<>();
        if (entries != null) {
            for (MetadataDto entry : entries)
                metadata.add(new Metadata(entry));
        }
        return metadata;
    }

    public String getName() {
        return name;
    }

    public ArrayList<MetaDataValue> getValues() {
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeTypedList writes each entry through MetaDataValue.writeToParcel. The Parcel
        // constructor rebuilds them with MetaDataValue.CREATOR, so both sides must keep name first
        // and the typed list second.
        dest.writeTypedList(this.values);
    }

    protected Metadata(Parcel in) {
        this.name = in.readString();
        this.values = in.createTypedArrayList(MetaDataValue.CREATOR);
    }

    public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel source) {
            return new Metadata(source);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
