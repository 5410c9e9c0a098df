/*
 * Holds one banner deserialised by Gson from JSON and passes it between Android components as a
 * Parcelable. Gson fills the fields through the no-arg constructor and the serialized names.
 * writeToParcel and the Parcel constructor copy the same eight fields in the same order.
 */
package velvitro.reader.main.model.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannersResponse implements Parcelable {

    @Expose
    @SerializedName("id")
    private String bannerId;
    @Expose
    @SerializedName("hostId")
    private int hostId;
    @Expose
    @SerializedName("ordering")
    private int ordering;
    /**
     * The empty-string default stays when the JSON has no title key, because Gson builds the
     * object through the no-arg constructor; content works the same way.
     */
    @Expose
    @SerializedName("title")
    private String title = "";
    @Expose
    @SerializedName("content")
    private String content = "";
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("align")
    private String align;

    public BannersResponse() {
    }

    @Override public String toString() {
        return "BannersResponse{" + "id='" + bannerId + "', hostId=" + hostId + ", ordering=" + ordering + ", title='" + title + "', content='" + content + '\'' + ", url='" + url + '\'' + ", image='" + image + '\'' + ", align='" + align + '\'' + '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order; a mismatch shifts
        // strings and ints into the wrong fields.
        dest.writeString(this.bannerId);
        dest.writeInt(this.hostId);
        dest.writeInt(this.ordering);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.url);
        dest.writeString(this.image);
        dest.writeString(this.align);
    }

    protected BannersResponse(Parcel in) {
        this.bannerId = in.readString();
        this.hostId = in.readInt();
        this.ordering = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.url = in.readString();
        this.image = in.readString();
        this.align = in.readString();
    }

    public static final Parcelable.Creator<BannersResponse> CREATOR = new Parcelable.Creator<BannersResponse>() {
        @Override public BannersResponse createFromParcel(Parcel source) {
            return new BannersResponse(source);
        }

        @Override public BannersResponse[] newArray(int size) {
            return new BannersResponse[size];
        }
    };
}
