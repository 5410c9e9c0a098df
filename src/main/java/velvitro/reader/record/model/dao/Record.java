/*
 * Holds a catalog record's metadata and flags, and carries them between Android components as a
 * Parcelable. Most fields are only filled by the Parcel constructor, which reads them back in the
 * exact order that writeToParcel writes them. The no-argument constructor leaves every field at
 * its default. getFormat lazily builds and caches a BookInfoFormat from the key that buildKey
 * makes out of the categories, secondary tags and notes. buildKey reads these through getters that
 * turn null into an empty list or an empty string.
 */
package velvitro.reader.record.model.dao;

import android.os.Parcel;
import android.os.Parcelable;

import bl.LoanRecord;
import bl.OtherAuthor;

import java.util.ArrayList;
import java.util.List;

import velvitro.reader.library.model.dao.enums.BookInfoFormat;
import velvitro.reader.record.model.network.response.RecordExperience;
import velvitro.reader_kotlin.ui.lists.models.OtherAuthorsUI;

import ym.RecordResponse;

public class Record implements Parcelable {

    /**
     * These three string lists keep null across a parcel round trip through writeStringList and
     * createStringArrayList, unlike the lists written with writeList.
     */
    private List<String> categories = null;
    private List<String> subjects = null;
    private List<Object> extras = null;
    private List<String> secondaryTags = null;
    private List<String> links = null;
    private BookInfoFormat format;
    /**
     * favorite and the counters are false and 0 only after the no-argument constructor; the Parcel
     * constructor replaces them with whatever was written, including null.
     */
    private Boolean favorite = false;
    private Boolean read;
    private Integer position;
    private Boolean enabled;
    /**
     * Primitive, but written with writeValue as a boxed Boolean and unboxed on read, so it never
     * carries null; shared and hidden work the same way.
     */
    private boolean hasPdf;
    private AttachedResource attachment;
    private Integer loanCount = 0;
    private Integer holdCount = 0;
    private Integer reservationCount = 0;
    private Integer downloadCount = 0;
    private Integer viewCount = 0;
    private float rating;
    private Integer progress;
    private List<RecordExperience> experiences;
    private List<String> genres;
    private List<String> editors;
    private boolean shared;
    private boolean hidden;
    private String reviewUrl;
    private String shareUrl;
    private String recordId;
    private Boolean available;
    private String author;
    private String coverUrl;
    private String description;
    private String isbn;
    private String publisher;
    private String thumbnail;
    private String title;
    private String subtitle;
    private String language;
    private String series;
    private String summary;
    private String licenseId;
    private String webUrl;
    private String sourceCode;
    private String category;
    private String status;
    private String callNumber;
    private String edition;
    private String publicationYear;
    private String ageRange;
    private String createdAt;
    private String modifiedAt;
    private String expiresAt;
    private String notes;
    private List<OtherAuthor> otherAuthors;
    private List<LoanRecord> relatedItems;
    private String barcode;

    public Record() {
    }

    public String getIsbn() {
        return isbn;
    }

    /**
     * Built once from buildKey and cached, so later changes to categories, tags or notes are not
     * reflected until setFormat replaces it; setFormat(null) makes the next call rebuild it.
     */
    public BookInfoFormat getFormat() {
        if (format == null) {
            format = new BookInfoFormat(buildKey());
        }
        return format;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins categories and then secondary tags with underscores, and appends the notes with no
     * separator. Example: categories [ebook, pdf], tags [audio] and notes 2 give ebook_pdf_audio2.
     * With no categories, tags or notes the key is an empty string.
     */
    public String buildKey() {
        StringBuilder key = new StringBuilder();
        for (String category : getCategories()) {
            // The underscore is skipped only while the key is still empty. For example, categories
            // ["", pdf] give pdf, with no leading underscore.
            key.append(key.toString().isEmpty() ? "" : "_").append(category);
        }
        for (String secondaryTag : getSecondaryTags()) {
            key.append(key.toString().isEmpty() ? "" : "_").append(secondaryTag);
        }
        // getNotes turns null into an empty string, so the text null is never appended.
        key.append(getNotes());
        return key.toString();
    }

    /**
     * A null list yields a fresh empty list on each call, so items added to the result are not
     * stored in the record.
     */
    public List<String> getCategories() {
        return categories == null ? new ArrayList<String>() : categories;
    }

    public String getNotes() {
        return notes == null ? "" : notes;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getSeries() {
        return series;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<String> getSecondaryTags() {
        return secondaryTags == null ? new ArrayList<String>() : secondaryTags;
    }

    public String getAuthor() {
        return author;
    }

    public void setFormat(BookInfoFormat format) {
        this.format = format;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    /**
     * The write order is the parcel layout. The Parcel constructor must read the same fields with
     * matching methods in the same sequence, so adding, removing or moving a field means changing
     * both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.recordId);
        dest.writeValue(this.available);
        dest.writeString(this.author);
        dest.writeString(this.publisher);
        dest.writeString(this.isbn);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.language);
        dest.writeStringList(this.categories);
        dest.writeString(this.description);
        dest.writeString(this.series);
        dest.writeString(this.edition);
        dest.writeString(this.publicationYear);
        dest.writeString(this.coverUrl);
        dest.writeString(this.ageRange);
        dest.writeString(this.sourceCode);
        dest.writeString(this.webUrl);
        dest.writeStringList(this.subjects);
        // A null list written by writeList comes back empty, because the reader fills a new
        // ArrayList. extras, links, experiences, genres, editors, otherAuthors and relatedItems
        // therefore lose the difference between null and empty.
        dest.writeList(this.extras);
        dest.writeString(this.summary);
        dest.writeString(this.status);
        dest.writeStringList(this.secondaryTags);
        dest.writeString(this.category);
        dest.writeString(this.licenseId);
        dest.writeString(this.callNumber);
        dest.writeList(this.links);
        dest.writeValue(this.favorite);
        dest.writeValue(this.read);
        dest.writeValue(this.position);
        dest.writeValue(this.progress);
        dest.writeValue(this.enabled);
        dest.writeValue(this.hasPdf);
        // A null attachment is written as such and read back as null by readParcelable.
        dest.writeParcelable(this.attachment, flags);
        dest.writeValue(this.loanCount);
        dest.writeValue(this.holdCount);
        dest.writeValue(this.reservationCount);
        dest.writeValue(this.downloadCount);
        dest.writeValue(this.viewCount);
        dest.writeFloat(this.rating);
        dest.writeString(this.thumbnail);
        dest.writeString(this.modifiedAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.expiresAt);
        dest.writeString(this.notes);
        dest.writeList(this.experiences);
        dest.writeList(this.genres);
        dest.writeList(this.editors);
        dest.writeValue(shared);
        dest.writeValue(hidden);
        // These strings go through writeValue, which prefixes a type tag, so the reader must use
        // readValue rather than readString to stay aligned.
        dest.writeValue(reviewUrl);
        dest.writeValue(shareUrl);
        dest.writeValue(barcode);
        dest.writeList(otherAuthors);
        dest.writeList(relatedItems);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel source) {
            return new Record(source);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * Mirrors writeToParcel step for step. Reading one field out of order shifts every later read
     * onto the wrong data.
     */
    protected Record(Parcel in) {
        this.recordId = in.readString();
        this.available = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.author = in.readString();
        this.publisher = in.readString();
        this.isbn = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.language = in.readString();
        this.categories = in.createStringArrayList();
        this.description = in.readString();
        this.series = in.readString();
        this.edition = in.readString();
        this.publicationYear = in.readString();
        this.coverUrl = in.readString();
        this.ageRange = in.readString();
        this.sourceCode = in.readString();
        this.webUrl = in.readString();
        this.subjects = in.createStringArrayList();
        // readList appends into the list it is given, so each field written with writeList first
        // gets a fresh ArrayList.
        this.extras = new ArrayList<>();
        in.readList(this.extras, Object.class.getClassLoader());
        this.summary = in.readString();
        this.status = in.readString();
        this.secondaryTags = in.createStringArrayList();
        this.category = in.readString();
        this.licenseId = in.readString();
        this.callNumber = in.readString();
        this.links = new ArrayList<>();
        in.readList(this.links, Object.class.getClassLoader());
        this.favorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.read = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.position = (Integer) in.readValue(Integer.class.getClassLoader());
        this.progress = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Unboxing into the primitive field is safe from null here because writeToParcel always
        // writes a boxed value for hasPdf.
        this.hasPdf = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.attachment = in.readParcelable(RecordResponse.class.getClassLoader());
        this.loanCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.holdCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.reservationCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.downloadCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.viewCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.rating = in.readFloat();
        this.thumbnail = in.readString();
        this.modifiedAt = in.readString();
        this.createdAt = in.readString();
        this.expiresAt = in.readString();
        this.notes = in.readString();
        this.experiences = new ArrayList<>();
        in.readList(this.experiences, RecordExperience.class.getClassLoader());
        this.genres = new ArrayList<>();
        in.readList(this.genres, Object.class.getClassLoader());
        this.editors = new ArrayList<>();
        in.readList(this.editors, Object.class.getClassLoader());
        this.shared = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.hidden = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.reviewUrl = (String) in.readValue(String.class.getClassLoader());
        this.shareUrl = (String) in.readValue(String.class.getClassLoader());
        this.barcode = (String) in.readValue(String.class.getClassLoader());
        // Both lists are created before either read, and the reads keep the order of the writes:
        // otherAuthors first, then relatedItems.
        this.otherAuthors = new ArrayList<>();
        this.relatedItems = new ArrayList<>();
        in.readList(this.otherAuthors, OtherAuthorsUI.class.getClassLoader());
        in.readList(this.relatedItems, LoanRecord.class.getClassLoader());
    }
}
