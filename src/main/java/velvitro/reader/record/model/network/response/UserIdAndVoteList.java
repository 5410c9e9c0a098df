/*
 * Pairs a user id with that user's vote, mapped by Gson from the keys userId and vote, and passes
 * it between components as a Parcelable.
 */
package velvitro.reader.record.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdAndVoteList implements Parcelable {

    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("vote")
    @Expose
    private int vote;

    public static final Parcelable.Creator<UserIdAndVoteList> CREATOR
            = new Parcelable.Creator<UserIdAndVoteList>() {
        @Override
        public UserIdAndVoteList createFromParcel(Parcel in) {
            return new UserIdAndVoteList(in);
        }

        @Override
        public UserIdAndVoteList[] newArray(int size) {
            return new UserIdAndVoteList[size];
        }
    };

    protected UserIdAndVoteList(Parcel in) {
        userId = in.readString();
        // Flag 0 means the vote was zero and no int follows.
        if (in.readByte() == 0) {
            vote = 0;
        } else {
            vote = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        // A zero vote is written as a single 0 flag byte. Any other vote writes flag 1 and then
        // the int, and the reader rebuilds 0 from the flag, so both sides must keep this scheme.
        if (vote == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(vote);
        }
    }
}
