/*
 * A Parcelable pair of record id and title. writeToParcel and the Parcel constructor handle the
 * two strings in the same order.
 */
package bl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A record related to another one (an item of the same series or work), as a Record carries it
 * between screens.
 */
public class LoanRecord implements Parcelable {

    private final String recordId;
    private final String title;

    public LoanRecord(String recordId, String title) {
        this.recordId = recordId;
        this.title = title;
    }

    protected LoanRecord(Parcel in) {
        // Reads recordId and then title, mirroring writeToParcel; changing either order swaps the
        // fields.
        recordId = in.readString();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordId);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by its name to rebuild instances from a Parcel.
     */
    public static final Creator<LoanRecord> CREATOR = new Creator<LoanRecord>() {
        @Override
        public LoanRecord createFromParcel(Parcel in) {
            return new LoanRecord(in);
        }

        @Override
        public LoanRecord[] newArray(int size) {
            return new LoanRecord[size];
        }
    };
}
