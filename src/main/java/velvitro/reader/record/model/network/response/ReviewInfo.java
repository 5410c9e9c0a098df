/*
 * Holds one reader comment on a record for display, and passes it between components as a
 * Parcelable. The ReviewResponse constructor copies the response's values, attaches the given
 * record id and formats the timestamp into date and time text through Utils. Gson can map the id,
 * comment, username, likes and dislikes from JSON. writeToParcel and the Parcel constructor handle
 * the fields in the same order. A flag byte before the tags lets a null tag list survive the round
 * trip as null.
 */
package velvitro.reader.record.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import mp.Utils;

import velvitro.reader.gamification.model.network.response.PictureResponse;

import com.google.gson.annotations.SerializedName;

import ym.ReviewResponse;

public class ReviewInfo implements Parcelable {

    @SerializedName("id")
    private String reviewId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("username")
    private String username;
    @SerializedName("likes")
    private int likes;
    @SerializedName("dislikes")
    private int dislikes;

    /**
     * These fields have no SerializedName, so Gson matches them by their own field names.
     */
    private String createdDate;
    private String createdTime;
    private String recordId;
    private String response;
    private PictureResponse avatar;
    /**
     * Empty after the no-argument constructor; the ReviewResponse constructor replaces it with
     * whatever getTags returns.
     */
    private List<String> tags = new ArrayList<>();
    private long timestamp;

    public ReviewInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reviewId);
        dest.writeString(this.comment);
        dest.writeString(this.username);
        dest.writeInt(this.likes);
        dest.writeInt(this.dislikes);
        dest.writeString(this.createdDate);
        dest.writeString(this.createdTime);
        dest.writeString(this.recordId);
        dest.writeString(this.response);
        // writeValue prefixes a type tag, so the reader must use readValue with PictureResponse's
        // class loader to stay aligned.
        dest.writeValue(this.avatar);
        // Flag 0 means null and flag 1 means a list follows. Without the flag, readList would turn
        // a null list into an empty one.
        if (tags == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(tags);
        }
        dest.writeLong(this.timestamp);
    }

    public ReviewInfo(ReviewResponse response, String _recordId) {
        this.recordId = _recordId;
        this.reviewId = response.getId();
        this.comment = response.getComment();
        this.username = response.getUsername();
        this.likes = response.getLikes();
        this.dislikes = response.getDislikes();
        // Date and time text both come from the same timestamp, which is also kept unformatted.
        this.createdDate = Utils.formatDate(response.getTimestamp());
        this.createdTime = Utils.formatTime(response.getTimestamp());
        this.response = response.getResponse();
        this.tags = response.getTags();
        this.timestamp = response.getTimestamp();
        this.avatar = response.getAvatar();
    }

    protected ReviewInfo(Parcel in) {
        this.reviewId = in.readString();
        this.comment = in.readString();
        this.username = in.readString();
        this.likes = in.readInt();
        this.dislikes = in.readInt();
        this.createdDate = in.readString();
        this.createdTime = in.readString();
        this.recordId = in.readString();
        this.response = in.readString();
        this.avatar = (PictureResponse) in.readValue(PictureResponse.class.getClassLoader());
        // Any flag byte other than 1 leaves the tags null.
        if (in.readByte() == 1) {
            tags = new ArrayList<>();
            in.readList(this.tags, String.class.getClassLoader());
        } else {
            tags = null;
        }
        this.timestamp = in.readLong();
    }

    public static final Creator<ReviewInfo> CREATOR = new Creator<ReviewInfo>() {
        @Override
        public ReviewInfo createFromParcel(Parcel source) {
            return new ReviewInfo(source);
        }

        @Override
        public ReviewInfo[] newArray(int size) {
            return new ReviewInfo[size];
        }
    };
}
