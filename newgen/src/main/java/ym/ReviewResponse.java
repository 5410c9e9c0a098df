/*
 * Gson fills the private fields from the JSON keys named in @SerializedName, and the class exposes
 * them only through getters. A key missing from the answer leaves its field null, or 0 for
 * numbers, so callers must handle null text, tags and avatar.
 */
package ym;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import velvitro.reader.gamification.model.network.response.PictureResponse;

/**
 * A reader's review of a record as the catalogue API returns it.
 */
public class ReviewResponse {

    @SerializedName("id")
    private String id;
    @SerializedName("comment")
    private String comment;
    @SerializedName("username")
    private String username;
    @SerializedName("likes")
    private int likes;
    @SerializedName("dislikes")
    private int dislikes;
    /**
     * The timestamp is kept as the number sent, with no conversion.
     */
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("response")
    private String response;
    @SerializedName("tags")
    private List<String> tags;
    /**
     * The avatar is parsed with PictureResponse's own field names.
     */
    @SerializedName("avatar")
    private PictureResponse avatar;

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public String getUsername() {
        return username;
    }

    public int getLikes() {
        return likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getResponse() {
        return response;
    }

    public List<String> getTags() {
        return tags;
    }

    public PictureResponse getAvatar() {
        return avatar;
    }
}
