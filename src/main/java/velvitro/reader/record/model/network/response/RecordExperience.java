/*
 * Carries a record id and a title that Gson maps from the JSON keys recordId and title, and passes
 * them between components as a Parcelable. writeToParcel and the Parcel constructor handle the two
 * strings in the same order. The only declared constructor is the Parcel one, which CREATOR uses.
 */
package velvitro.reader.record.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RecordExperience  implements Parcelable {

    @SerializedName("recordId")
    private String recordId;
    @SerializedName("title")
    private String title;

    public static final Parcelable.Creator<RecordExperience> CREATOR
            = new Parcelable.Creator<RecordExperience>() {
        @Override
        public RecordExperience createFromParcel(Parcel in) {
            return new RecordExperience(in);
        }

        @Override
        public RecordExperience[] newArray(int size) {
            return new RecordExperience[size];
        }
    };

    protected RecordExperience(Parcel in) {
        recordId = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordId);
        dest.writeString(title);
    }
}
