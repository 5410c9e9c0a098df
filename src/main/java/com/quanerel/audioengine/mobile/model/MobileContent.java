package com.quanerel.audioengine.mobile.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quanerel.audioengine.mobile.db.Db;
import com.quanerel.audioengine.mobile.util.ContentUtils;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadStatus;
import com.squareup.sqlbrite.SqlBrite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * A representation of Content with added methods for interacting with a database in the
 * Mobile implementation of the Quanerel library.
 */
public class MobileContent extends Content {

    /** The logging tag for this class. */
    private static final String TAG = "MobileContent";

    /** The content table */
    public static final String TABLE = "content";

    /** Queries a content by its ID. */
    public static final String QUERY_BY_ID = "SELECT * FROM " + TABLE + " WHERE " + "contentId = ?";

    /** A parameterized statement to update a Content in the database. */
    public static final String UPDATE_BY_ID = "contentId = ?";

    /** Queries for the ID of any item that is either being downloaded or has been downloaded. */
    public static final String QUERY_DOWNLOADING_AND_DOWNLOADED_IDS = "SELECT DISTINCT " + TABLE + ".contentId " +
            "FROM " + TABLE + ", chapters " +
            "WHERE (" + "chapters.downloadStatus" + " = '" + DownloadStatus.DOWNLOADING.name() + "' OR " + "chapters.downloadStatus" + " = '" + DownloadStatus.DOWNLOADED.name() + "') " +
            "AND " + "chapters.contentId" + " = " + TABLE + ".contentId";

    /**
     * Maps a {@link Cursor} to a list of {@link Content#contentId} values.
     * This is primarily used to query for the ID of all content that has a download status of either
     * DOWNLOADING or DOWNLOADED.
     */
    public static final Func1<Cursor, List<String>> ID_LIST_MAPPER = new Func1<Cursor, List<String>>() {
        @Override
        public List<String> call(Cursor cursor) {
            List<String> contentIds = new ArrayList<>();
            // moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    contentIds.add(Db.getString(cursor, "contentId"));
                    cursor.moveToNext();
                }
            } finally {
                // The cursor is closed here, so the caller must not reuse it after mapping.
                cursor.close();
            }
            return contentIds;
        }
    };

    /**
     * Maps a query to an Observable list of Content, grouping consecutive rows with the same
     * content ID into one Content with its chapters.
     */
    public static final Func1<SqlBrite.Query, Observable<List<Content>>> MAPPER = new Func1<SqlBrite.Query, Observable<List<Content>>>() {
        @Override
        public Observable<List<Content>> call(SqlBrite.Query query) {
            // Grouping relies on rows for one content ID arriving next to each other; if the query
            // does not order or group by contentId, one item splits into several Content entries.
            String lastId = null;
            // The query is run here, once per emission, and the cursor it yields is closed in the
            // finally block.
            Cursor cursor = query.run();
            List<Content> users = new ArrayList<>();
            Content content = null;
            cursor.moveToFirst();
            try {
                while (!cursor.isAfterLast()) {
                    String curId = Db.getString(cursor, "contentId");
                    // A null ID always starts a new Content, so rows without an ID are never
                    // merged.
                    if (curId == null || !curId.equals(lastId)) {
                        if (content != null) {
                            // The previous group is complete only once a different ID appears; the
                            // last group is added after the loop.
                            users.add(content);
                        }
                        content = new Content();
                        content.contentId = Db.getString(cursor, "contentId");
                        content.title = Db.getString(cursor, "title");
                        content.subTitle = Db.getString(cursor, "subtitle");
                        content.description = Db.getString(cursor, "description");
                        content.coverUrl = Db.getString(cursor, "coverUrl");
                        content.sampleUrl = Db.getString(cursor, "sampleUrl");
                        content.genre = Db.getString(cursor, "genre");
                        content.publisher = Db.getString(cursor, "publisher");
                        // Author and narrator are stored as one comma-joined string; splitting on
                        // commas with any surrounding whitespace restores the list. A null column
                        // leaves the list field at its default, as in SINGLE_MAPPER.
                        if (Db.getString(cursor, "author") != null) {
                            content.author = Arrays.asList(Db.getString(cursor, "author").split("\\s*,\\s*"));
                        }
                        if (Db.getString(cursor, "narrator") != null) {
                            content.narrator = Arrays.asList(Db.getString(cursor, "narrator").split("\\s*,\\s*"));
                        }
                        content.size = Db.getLong(cursor, "size");
                        content.runtime = Db.getString(cursor, "runtime");
                        content.language = Db.getString(cursor, "language");
                        content.abridgement = Db.getString(cursor, "abridgment");
                        content.bisac1 = Db.getString(cursor, "BISAC1");
                        content.bisac2 = Db.getString(cursor, "BISAC2");
                        content.bisac3 = Db.getString(cursor, "BISAC3");
                    }
                    // Every row, including the one that opened a new Content, adds one chapter, so
                    // each row is expected to carry both content and chapter columns.
                    Chapter chapter = new Chapter();
                    chapter.contentId = Db.getString(cursor, "contentId");
                    chapter.partNumber = Db.getInt(cursor, "partNumber");
                    chapter.chapterNumber = Db.getInt(cursor, "chapterNumber");
                    chapter.downloadStatus = DownloadStatus.valueOf(Db.getString(cursor, "downloadStatus"));
                    chapter.duration = Db.getLong(cursor, "duration");
                    chapter.size = Db.getInt(cursor, "size");
                    chapter.key = Db.getString(cursor, "key");
                    // Assumes the chapters list of a new Content is already created; content is
                    // non-null here because the first row always enters the branch above.
                    content.chapters.add(chapter);

                    lastId = curId;
                    cursor.moveToNext();
                }
                // Adds the final group; skipped when the cursor had no rows, giving an empty list.
                if (content != null) {
                    users.add(content);
                }
                return Observable.just(users);
            } finally {
                cursor.close();
            }
        }
    };

    /**
     * Maps a cursor down to content.
     */
    public static final Func1<Cursor, Content> SINGLE_MAPPER = new Func1<Cursor, Content>() {
        @Override
        public Content call(Cursor cursor) {
            // Maps only the cursor's current row; moving the cursor and closing it are left to the
            // caller.
            Content content = new Content();
            content.contentId = Db.getString(cursor, "contentId");
            content.title = Db.getString(cursor, "title");
            content.subTitle = Db.getString(cursor, "subtitle");
            content.description = Db.getString(cursor, "description");
            content.coverUrl = Db.getString(cursor, "coverUrl");
            content.sampleUrl = Db.getString(cursor, "sampleUrl");
            content.genre = Db.getString(cursor, "genre");
            content.gradeLevel = Db.getString(cursor, "gradeLevel");
            content.commonCore = Db.getBoolean(cursor, "commonCore");
            content.chapterized = Db.getBoolean(cursor, "chapterized");
            content.publisher = Db.getString(cursor, "publisher");

            // Null columns leave the list field at its default instead of failing the split.
            if (Db.getString(cursor, "author") != null) {
                content.author = Arrays.asList(Db.getString(cursor, "author").split("\\s*,\\s*"));
            }
            if (Db.getString(cursor, "narrator") != null) {
                content.narrator = Arrays.asList(Db.getString(cursor, "narrator").split("\\s*,\\s*"));
            }

            content.size = Db.getLong(cursor, "size");

            if (Db.getString(cursor, "series") != null) {
                content.series = Arrays.asList(Db.getString(cursor, "series").split("\\s*,\\s*"));
            }

            content.runtime = Db.getString(cursor, "runtime");
            content.language = Db.getString(cursor, "language");
            content.abridgement = Db.getString(cursor, "abridgment");
            content.bisac1 = Db.getString(cursor, "BISAC1");
            content.bisac2 = Db.getString(cursor, "BISAC2");
            content.bisac3 = Db.getString(cursor, "BISAC3");
            content.copyright = Db.getString(cursor, "copyright");
            content.titleAcquisitionStastus = Db.getString(cursor, "titleAcquisitionStatus");
            // Dates are written by the Builder as yyyy-MM-dd'T'HH:mm:ss'Z' text, so reading them
            // here depends on that same form.
            content.streetDate = Db.getDate(cursor, "streetDate");
            content.timesBestSellerDate = Db.getDate(cursor, "timesBestSellerDate");
            content.metadataSignature = Db.getString(cursor, "metaDataSignature");
            return content;
        }
    };

    /**
     * A builder class for constructing {@link ContentValues} for query purposes.
     */
    public static final class Builder {

        /**
         * One ContentValues per builder; build hands back this same instance rather than a copy.
         */
        private final ContentValues values = new ContentValues();

        /**
         * Sets the Content Id field for the Content.
         *
         * @param contentIdString A String representation of the contentId.
         * @return An instance of MobileContent.Builder.
         */
        public Builder contentId(String contentIdString) {
            values.put("contentId", contentIdString);
            return this;
        }

        /**
         * Sets the Title field for the Content.
         *
         * @param titleString A String representation of the Title.
         * @return An instance of MobileContent.Builder.
         */
        public Builder title(String titleString) {
            values.put("title", titleString);
            return this;
        }

        /**
         * Sets the SubTitle field for the Content.
         *
         * @param subTitle A String representation of the subTitle.
         * @return An instance of MobileContent.Builder.
         */
        public Builder subTitle(String subTitle) {
            values.put("subtitle", subTitle);
            return this;
        }

        /**
         * Sets the Description field for the Content.
         *
         * @param descriptionString A String representation of the description.
         * @return An instance of MobileContent.Builder.
         */
        public Builder description(String descriptionString) {
            values.put("description", descriptionString);
            return this;
        }

        /**
         * Sets the Cover Url field for the Content.
         *
         * @param coverUrlString A String representation of the coverUrl.
         * @return An instance of MobileContent.Builder.
         */
        public Builder coverUrl(String coverUrlString) {
            values.put("coverUrl", coverUrlString);
            return this;
        }

        /**
         * Sets the Genre field for the Content.
         *
         * @param genreString A String representation of the genre.
         * @return An instance of MobileContent.Builder.
         */
        public Builder genre(String genreString) {
            values.put("genre", genreString);
            return this;
        }

        /**
         * Sets the Copyright field for the Content.
         *
         * @param copyright A String representation of the copyright.
         * @return An instance of MobileContent.Builder.
         */
        public Builder copyright(String copyright) {
            values.put("copyright", copyright);
            return this;
        }

        /**
         * Sets the Grade Level field for the Content.
         *
         * @param gradeLevel A String representation of the gradeLevel.
         * @return An instance of MobileContent.Builder.
         */
        public Builder gradeLevel(String gradeLevel) {
            values.put("gradeLevel", gradeLevel);
            return this;
        }

        /**
         * Sets the Chapterized field for the Content.
         *
         * @param chapterized Whether or not this Content is chapterized.
         * @return An instance of MobileContent.Builder.
         */
        public Builder chapterized(Boolean chapterized) {
            values.put("chapterized", chapterized);
            return this;
        }

        /**
         * Sets the Common Core field for the Content.
         *
         * @param commonCore Whether or not this Content is of common core.
         * @return An instance of MobileContent.Builder.
         */
        public Builder commonCore(Boolean commonCore) {
            values.put("commonCore", commonCore);
            return this;
        }

        /**
         * Sets the Author field for the Content.
         *
         * @param authorList A List of Strings representing the authors.
         * @return An instance of MobileContent.Builder.
         */
        public Builder author(List<String> authorList) {
            // Joined into one column; the mappers split it back on commas, so a name that contains
            // a comma comes back as two entries.
            values.put("author", ContentUtils.concatAttributeList(authorList));
            return this;
        }

        /**
         * Sets the Narrator field for the Content.
         *
         * @param narratorList A List of Strings representing the Narrators.
         * @return An instance of MobileContent.Builder.
         */
        public Builder narrator(List<String> narratorList) {
            values.put("narrator", ContentUtils.concatAttributeList(narratorList));
            return this;
        }

        /**
         * Sets the Series field for the Content.
         *
         * @param seriesList A List of Strings representing the Series.
         * @return An instance of MobileContent.Builder.
         */
        public Builder series(List<String> seriesList) {
            values.put("series", ContentUtils.concatAttributeList(seriesList));
            return this;
        }

        /**
         * Sets the Aquisition Status field for the Content.
         *
         * @param aquisitionStatusString A String representing the Acquisition Status.
         * @return An instance of MobileContent.Builder.
         */
        public Builder aquisitionStatus(String aquisitionStatusString) {
            // The column is titleAcquisitionStatus although the method spells it aquisition.
            values.put("titleAcquisitionStatus", aquisitionStatusString);
            return this;
        }

        /**
         * Sets the Publisher field for the Content.
         *
         * @param publisherString A String representing the Publisher.
         * @return An instance of MobileContent.Builder.
         */
        public Builder publisher(String publisherString) {
            values.put("publisher", publisherString);
            return this;
        }

        /**
         * Sets the Size field for the Content.
         *
         * @param sizeValue A Long representation of the Size.
         * @return An instance of MobileContent.Builder.
         */
        public Builder size(Long sizeValue) {
            values.put("size", sizeValue);
            return this;
        }

        /**
         * Sets the Runtime field for the Content.
         *
         * @param runtimeString A String representing the Runtime.
         * @return An instance of MobileContent.Builder.
         */
        public Builder runtime(String runtimeString) {
            values.put("runtime", runtimeString);
            return this;
        }

        /**
         * Sets the Language field for the Content.
         *
         * @param languageString A String representing the Language.
         * @return An instance of MobileContent.Builder.
         */
        public Builder language(String languageString) {
            values.put("language", languageString);
            return this;
        }

        /**
         * Sets the Sample Url field for the Content.
         *
         * @param sampleUrlString A String representing the Sample Url.
         * @return An instance of MobileContent.Builder.
         */
        public Builder sampleUrl(String sampleUrlString) {
            values.put("sampleUrl", sampleUrlString);
            return this;
        }

        /**
         * Sets the Abridgement field for the Content.
         *
         * @param abridgementString A String representing the Abridgement.
         * @return An instance of MobileContent.Builder.
         */
        public Builder abridgement(String abridgementString) {
            // The column is spelled abridgment, matching what the mappers read.
            values.put("abridgment", abridgementString);
            return this;
        }

        /**
         * Sets the Metadata Signature field for the Content.
         *
         * @param metadataSignatureString A String representing the Metadata Signature.
         * @return An instance of MobileContent.Builder.
         */
        public Builder metadataSignature(String metadataSignatureString) {
            // The column name has a capital D, matching metaDataSignature in SINGLE_MAPPER.
            values.put("metaDataSignature", metadataSignatureString);
            return this;
        }

        /**
         * Sets the BISAC 1 field for the Content.
         *
         * @param bisac1String A String representing the BISAC 1 field.
         * @return An instance of MobileContent.Builder.
         */
        public Builder bisac1(String bisac1String) {
            values.put("BISAC1", bisac1String);
            return this;
        }

        /**
         * Sets the BISAC 2 field for the Content.
         *
         * @param bisac2String A String representing the BISAC 2 field.
         * @return An instance of MobileContent.Builder.
         */
        public Builder bisac2(String bisac2String) {
            values.put("BISAC2", bisac2String);
            return this;
        }

        /**
         * Sets the BISAC 3 field for the Content.
         *
         * @param bisac3String A String representing the BISAC 3 field.
         * @return An instance of MobileContent.Builder.
         */
        public Builder bisac3(String bisac3String) {
            values.put("BISAC3", bisac3String);
            return this;
        }

        /**
         * Sets the Street Date field for the Content.
         *
         * @param streetDate A Date representing the Street Date.
         * @return An instance of MobileContent.Builder.
         */
        public Builder streetDate(Date streetDate) {
            // A null date leaves the column out of the values instead of putting null.
            if (streetDate != null) {
                // The formatter uses the default time zone while the pattern writes a literal Z,
                // so the stored text names UTC without being converted to it. A new formatter each
                // call, because SimpleDateFormat is not thread-safe.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String dateString = dateFormat.format(streetDate);
                values.put("streetDate", dateString);
            }
            return this;
        }

        /**
         * Sets the Times Best Seller Date field for the Content.
         *
         * @param timesBestSellerDate A Date representing the Times Best Seller Date.
         * @return An instance of MobileContent.Builder.
         */
        public Builder timesBestSellerDate(Date timesBestSellerDate) {
            // Same rule as streetDate: null skips the column and the text is local time with a
            // literal Z.
            if (timesBestSellerDate != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String dateString = dateFormat.format(timesBestSellerDate);
                values.put("timesBestSellerDate", dateString);
            }
            return this;
        }

        /**
         * Builds the ContentValues instance with the given parameters.
         *
         * @return The ContentValues representation of a Content object.
         */
        public ContentValues build() {
            return values;
        }
    }
}
