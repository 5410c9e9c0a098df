/*
 * Holds one name and value pair of metadata. It is built from a MetadataValueDto or rebuilt from a
 * Parcel, so it can travel between Android components. fromEntries turns a whole DTO list into
 * these objects. writeToParcel and the Parcel constructor write and read the two strings in the
 * same order, name then value.
 */
package velvitro.reader.record.model.dao;

import android.os.Parcel;
import android.os.Parcelable;

import model.MetadataValueDto;

import java.util.ArrayList;
import java.util.List;

public class MetaDataValue implements Parcelable {

    private String name;
    private String value;

    MetaDataValue(MetadataValueDto metadata) {
        this.name = metadata.name;
        this.value = metadata.value;
    }

    /**
     * Returns a new, empty list rather than null when entries is null, so callers can iterate
     * without a check. A null element inside the list throws NullPointerException in the
     * constructor when its fields are read.
     */
    public static ArrayList<MetaDataValue> fromEntries(List<MetadataValueDto> entries) {
        ArrayList<MetaDataValue> values = new ArrayList<>();
        if (entries != null) {
            for (MetadataValueDto entry : entries)
                values.add(new MetaDataValue(entry));
        }
        return values;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.value);
    }

    /**
     * Reads the strings in the exact order writeToParcel wrote them; swapping the two reads would
     * silently exchange name and value.
     */
    protected MetaDataValue(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<MetaDataValue> CREATOR = new Parcelable.Creator<MetaDataValue>() {
        @Override
        public MetaDataValue createFromParcel(Parcel source) {
            return new MetaDataValue(source);
        }

        @Override
        public MetaDataValue[] newArray(int size) {
            return new MetaDataValue[size];
        }
    };
}
