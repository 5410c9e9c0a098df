/*
 * A Parcelable pair of name and role, written and read as two strings in matching order.
 */
package bl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contributor of a record other than its main author (translator, illustrator ...), as a Record
 * carries it between screens.
 */
public class OtherAuthor implements Parcelable {

    private final String name;
    private final String role;

    public OtherAuthor(String name, String role) {
        this.name = name;
        this.role = role;
    }

    protected OtherAuthor(Parcel in) {
        // The order must match writeToParcel (name, then role), or the two values swap.
        name = in.readString();
        role = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(role);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; the system uses it by its name to recreate instances and arrays.
     */
    public static final Creator<OtherAuthor> CREATOR = new Creator<OtherAuthor>() {
        @Override
        public OtherAuthor createFromParcel(Parcel in) {
            return new OtherAuthor(in);
        }

        @Override
        public OtherAuthor[] newArray(int size) {
            return new OtherAuthor[size];
        }
    };
}
