/*
 * A Gson-mapped avatar address that can pass between Android components as a Parcelable.
 * writeToParcel writes the single url string, and the Parcel constructor reads it back when
 * CREATOR is called. Both must keep the same fields in the same order.
 */
package velvitro.reader.gamification.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A user's picture (avatar) as the API returns it.
 */
public class PictureResponse implements Parcelable {

    @SerializedName("url")
    private String url;

    /**
     * Called by CREATOR; it reads the fields in the order writeToParcel wrote them.
     */
    protected PictureResponse(Parcel in) {
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks this static field up by name to rebuild instances from a parcel.
     */
    public static final Creator<PictureResponse> CREATOR = new Creator<PictureResponse>() {
        @Override
        public PictureResponse createFromParcel(Parcel in) {
            return new PictureResponse(in);
        }

        @Override
        public PictureResponse[] newArray(int size) {
            return new PictureResponse[size];
        }
    };
}
