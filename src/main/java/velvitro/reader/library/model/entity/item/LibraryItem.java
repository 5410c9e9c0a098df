/*
 * An immutable row model, built for instance from a HistoryItem by HistoryPresenter and read by
 * HistoryAdapter when binding. It turns a missing cover into "". The optional format becomes an
 * icon resource and a readable label only when asked for.
 */
package velvitro.reader.library.model.entity.item;

import velvitro.reader.base.view.App;
import velvitro.reader.library.model.dao.enums.BookInfoFormat;

/**
 * A title of the user's library lists (loans, history): its entry id, the record, what is shown of
 * it, the dates of the entry (milliseconds, 0 for none) and its format.
 */
public class LibraryItem {

    private final String id;
    private final String recordId;
    private final String title;
    private final String author;
    private final String coverUrl;
    private final long startDate;
    private final long endDate;
    /**
     * May be null; the format getters then give 0 and "".
     */
    private final BookInfoFormat format;

    /**
     * No equals or hashCode is declared, so lists find an item only as the very same instance, as
     * HistoryAdapter does with indexOf.
     */
    public LibraryItem(String id, String recordId, String title, String author, String coverUrl,
            long startDate, long endDate, BookInfoFormat format) {
        this.id = id;
        this.recordId = recordId;
        this.title = title;
        this.author = author;
        // A null cover is stored as "", so callers never test for null here.
        this.coverUrl = coverUrl == null ? "" : coverUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.format = format;
    }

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

    /** The cover's address; "" when there is none. */
    public String getCoverUrl() {
        return coverUrl;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /** The format's icon, or 0 for none. */
    public int getFormatResId() {
        // The icon is resolved with the application context each time it is asked for.
        return format == null ? 0 : format.getIconResId(App.getContext());
    }

    /** The format's name, as read out for the icon. */
    public String getDescription() {
        return format == null ? "" : format.getFormattedLabel();
    }
}
