/*
 * Holds a rating summary that Gson maps from JSON: an id, a mean, a total, one count for each star
 * level from one to five, and a list of per-user votes. Only the Parcel constructor is declared.
 * It reads the fields back in the exact order writeToParcel writes them.
 */
package velvitro.reader.record.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecordRate implements Parcelable {

    @SerializedName("id")
    @Expose
    private String rateId;
    @SerializedName("mean")
    @Expose
    private float mean;
    @SerializedName("totalRatings")
    @Expose
    private int totalRatings;
    @SerializedName("oneStar")
    @Expose
    private int oneStar;
    @SerializedName("twoStars")
    @Expose
    private int twoStars;
    @SerializedName("threeStars")
    @Expose
    private int threeStars;
    @SerializedName("fourStars")
    @Expose
    private int fourStars;
    @SerializedName("fiveStars")
    @Expose
    private int fiveStars;
    @SerializedName("userIdAndVoteList")
    @Expose
    private List<UserIdAndVoteList> userIdAndVoteList;

    public static final Parcelable.Creator<RecordRate> CREATOR
            = new Parcelable.Creator<RecordRate>() {
        @Override
        public RecordRate createFromParcel(Parcel in) {
            return new RecordRate(in);
        }

        @Override
        public RecordRate[] newArray(int size) {
            return new RecordRate[size];
        }
    };

    protected RecordRate(Parcel in) {
        rateId = in.readString();
        mean = in.readFloat();
        totalRatings = in.readInt();
        oneStar = in.readInt();
        twoStars = in.readInt();
        threeStars = in.readInt();
        fourStars = in.readInt();
        fiveStars = in.readInt();
        // The vote list must exist before readList fills it, so a null list that was written comes
        // back empty rather than null.
        userIdAndVoteList = new ArrayList<>();
        in.readList(userIdAndVoteList, UserIdAndVoteList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rateId);
        dest.writeFloat(mean);
        dest.writeInt(totalRatings);
        dest.writeInt(oneStar);
        dest.writeInt(twoStars);
        dest.writeInt(threeStars);
        dest.writeInt(fourStars);
        dest.writeInt(fiveStars);
        dest.writeList(userIdAndVoteList);
    }
}
