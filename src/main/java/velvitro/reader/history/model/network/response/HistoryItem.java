/*
 * Gson fills the private fields from the history JSON by their serialized names, and the getters
 * only read them. HistoryPresenter turns each entry into a LibraryItem for the list.
 */
package velvitro.reader.history.model.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the patron's checkout history as the library API returns it (dates in
 * milliseconds).
 */
public class HistoryItem {

    @SerializedName("id")
    private String id;
    @SerializedName("recordId")
    private String recordId;
    @SerializedName("title")
    private String title;
    @SerializedName("author")
    private String author;
    @SerializedName("coverUrl")
    private String coverUrl;
    @SerializedName("format")
    private String format;
    /**
     * Primitive, so an absent date stays 0 rather than null; LibraryItem takes 0 as no date.
     */
    @SerializedName("startDate")
    private long startDate;
    @SerializedName("endDate")
    private long endDate;

    public String getId() {
        return id;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getFormat() {
        // A missing format comes back as "", so BookInfoFormat is never handed null from here.
        return format == null ? "" : format;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
