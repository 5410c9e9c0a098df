/*
 * Classifies a content format string by case-insensitive substring tests and maps the result to
 * display names, labels, share texts and icons. The constructor stores an upper-cased copy for the
 * tests and the raw input as a fallback name, and a Parcel round-trip carries both. Each mapping
 * method walks its checks in a fixed order and returns on the first match, so a type that passes
 * several tests, such as one with both FREE and MP3, takes the earliest branch. The Context for
 * strings comes either from the caller or from Koin.
 */
package velvitro.reader.library.model.dao.enums;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import es.velvitro.odiloapp.R;

import format.FormatDescriptor;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import resources.ResourceLookup;

/**
 * Wrapps the basics lowest level format-info the UI and components needs
 */
public class BookInfoFormat implements Parcelable {

    /**
     * Upper-cased format code that every is* check searches; it is empty when the input was null.
     */
    private final String type;
    /**
     * The input as given, with its case kept; getDisplayName returns it when no check matches.
     */
    private final String description;
    private final String[] formatTypes = {"TIPO_STREAMING_EPUB", "TIPO_OCS_EPUB", "TIPO_STREAMING_PDF", "TIPO_OCS_PDF", "TIPO_MAGAZINE_STREAMING",
            "TIPO_MAGAZINE_OCS", "TIPO_NEWSPAPER_STREAMING", "TIPO_NEWSPAPER_OCS", "TIPO_VIDEO", "TIPO_OCS_VIDEO", "TIPO_AUDIO", "TIPO_OCS_AUDIO",
        "TIPO_SCORM", "TIPO_STREAMING_HTML", "TIPO_CB_WATERMARK", "TIPO_CB_DIRECT_DOWNLOAD", "TIPO_QUANEREL", "TIPO_HTML_STREAMING"};

    /**
     * Example: "ebook_epub" gives type "EBOOK_EPUB" and description "ebook_epub", so both isEpub
     * and isEbook hold.
     */
    public BookInfoFormat(String type) {
        this.description = type == null? "" : type;
        this.type = type != null? type.toUpperCase() : "";
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other swaps type and description.
     */
    private BookInfoFormat(Parcel in) {
        type = in.readString();
        description = in.readString();
    }

    /***
     * Lower-cased part of the type before '#', or the whole type if it has no '#'.
     */
    private String getBaseType(){
        // Example: "LE_01#COURSE" yields "le_01". Without a '#', indexOf gives -1, substring
        // throws, and the catch returns the whole lower-cased type.
        try {
            String learningExperienceType = type;
            return learningExperienceType.substring(0, learningExperienceType.indexOf("#")).toLowerCase();
        } catch (Exception e){
            return type.toLowerCase();
        }
    }

    /***
     * Lower-cased part of the type after '#'; falls back to the generic learning experience label on error.
     */
    private String getSubType(){
        // Example: "LE_01#COURSE" yields "course". Without a '#', indexOf gives -1, so
        // substring(0) returns the whole lower-cased type and the catch handles only other
        // exceptions.
        try {
            String learningExperienceType = type;
            return learningExperienceType.substring(learningExperienceType.indexOf("#") + 1).toLowerCase();
        } catch (Exception e) {
            // Gets the Context registered in Koin, because this method has no Context parameter.
            return ((Context) KoinJavaComponent.inject(Context.class).getValue()).getString(R.string.REUSABLE_KEY_LEARNING_EXPERIENCE);
        }
    }

    public boolean isAudioOrVideo() {
        return isAudio() || isVideo();
    }

    public boolean isMusicSheet() {
        return type.contains("MUSIC_SHEET");
    }

    public boolean isNewspaper() {
        return type.contains("NEWSPAPER");
    }

    public boolean isOcsOrEncrypted() {
        return type.contains("OCS") || type.contains("ENCRYPTED");
    }

    public boolean isPdf() {
        return type.contains("PDF");
    }

    public boolean isPhysical() {
        // Besides the two substrings, this defers to FormatDescriptor for codes that it recognises
        // as physical.
        return type.contains("FISICO") || type.contains("PHYSICAL") || FormatDescriptor.isPhysicalFormat(type);
    }

    public boolean isLearningPill() {
        return type.contains("LEARNING_PILL");
    }

    public boolean isPodcast() {
        return type.contains("PODCAST");
    }

    public boolean isScorm() {
        return type.contains("SCORM");
    }

    public boolean isSummary() {
        return type.contains("SUMMARY");
    }

    /**
     * True when at least one of the listed checks matches.
     */
    public boolean isSupported() {
        return isOcsOrEncrypted()  ||
                isFree()        ||
                isAudio()       ||
                isVideo()       ||
                isScorm()       ||
                isImage()       ||
                isMagazine()    ||
                isNewspaper()   ||
                isList()        ||
                isEbook()       ||
                isComic()       ||
                isArticle()     ||
                isDatabase()    ||
                isPodcast()     ||
                isSummary()     ||
                isPhysical()    ||
                isLearningExperience() ||
                isLearningPill() ||
                isFilm() ||
                isAlbum() ||
                isMusicSheet();
    }

    public boolean isVideo() {
        // OGV also satisfies isAudio for short or FREE types, so a type like "OGV" counts as both
        // audio and video.
        return type.contains("VIDEO") || type.contains("MP4") || type.contains("OGV") || type.contains("M4V");
    }

    public boolean isConsumable() {
        return isEbook() || isAudioOrVideo() || isFree();
    }

    public int getShareStringRes() {
        // Audio is checked before video, so podcasts and Quanerel types, which isAudio includes,
        // get the audio share text.
        if (isAudio()) {
            return R.string.SHARE_AUDIO_SOCIAL_NETWORKS;
        } else if (isVideo() || isImage())
            return R.string.SHARE_VIDEO_SOCIAL_NETWORKS;
        else {
            return R.string.SHARE_BOOK_SOCIAL_NETWORKS;
        }
    }

    /**
     * The first matching check wins. Music sheets come before physical formats, and OCS, FREE,
     * ebook and comic all map to the ebook name before audio is tested. So "FREE_MP3" is named as
     * an ebook here although isAudio holds.
     */
    public String getDisplayName(Context context) {
        if(isMusicSheet()) return context.getString(R.string.FORMAT_MUSIC_SHEET);
        // Physical names come from the FormatDescriptor matched to the type rather than from a
        // fixed resource.
        if(isPhysical()) return context.getString(FormatDescriptor.fromType(type).getNameResId());
        if (isOcsOrEncrypted() || isFree() || isEbook() || isComic()) return context.getString(R.string.REUSABLE_KEY_EBOOK);
        if (isAudio()) return context.getString(R.string.REUSABLE_KEY_AUDIO);
        if (isVideo()) return context.getString(R.string.REUSABLE_KEY_VIDEO);
        if (isScorm()) return context.getString(R.string.REUSABLE_KEY_SCORM);
        if (isImage()) return context.getString(R.string.STRING_IMAGE_FORMAT_VALUE);
        if (isMagazine()) return context.getString(R.string.STRING_MAGAZINE_FORMAT_VALUE);
        if (isNewspaper()) return context.getString(R.string.STRING_NEWSPAPER_FORMAT_VALUE);
        if (isList()) return context.getString(R.string.LISTS_FILTER_NAME);
        if(isArticle()) return context.getString(R.string.EXTERNAL_LINK_ARTICLE);
        if(isPodcast()) return context.getString(R.string.EXTERNAL_LINK_PODCAST);
        if(isSummary()) return context.getString(R.string.EXTERNAL_LINK_SUMMARY);
        if(isDatabase()) return context.getString(R.string.EXTERNAL_LINK_DATABASE);
        // Learning experiences show the lower-cased part after the '#', not a string resource.
        if(isLearningExperience()) return getSubType();
        if(isFilm()) return context.getString(R.string.FORMAT_FILM);
        if(isAlbum()) return context.getString(R.string.FORMAT_ALBUM);
        if(isLearningPill()) return context.getString(R.string.REUSABLE_KEY_LEARNING_PILL);
        // Unmatched types show the raw input with its original case.
        return description;
    }

    public String getFormattedLabel() {
        // The Context comes from Koin. STRING_BOOK_FORMAT_LABEL is a format pattern that takes the
        // format name as its one argument.
        Lazy<Context> context = KoinJavaComponent.inject(Context.class);
        String format = context.getValue().getString(R.string.STRING_BOOK_FORMAT_LABEL);
        if(isMusicSheet()) return String.format(format, context.getValue().getString(R.string.FORMAT_MUSIC_SHEET));
        // Uses FormatDescriptor's toString for physical formats instead of a resource.
        if (isPhysical()) return String.format(format, FormatDescriptor.fromType(type).toString());
        // Unlike getDisplayName, there is no OCS/FREE/ebook branch before audio, so "FREE_MP3" is
        // labelled audio here.
        if (isAudio()) return String.format(format, context.getValue().getString(R.string.REUSABLE_KEY_AUDIO));
        if (isVideo()) return String.format(format, context.getValue().getString(R.string.REUSABLE_KEY_VIDEO));
        if (isScorm()) return String.format(format, context.getValue().getString(R.string.REUSABLE_KEY_SCORM));
        if (isImage()) return String.format(format, context.getValue().getString(R.string.STRING_IMAGE_FORMAT_VALUE));
        if (isMagazine()) return String.format(format, context.getValue().getString(R.string.STRING_MAGAZINE_FORMAT_VALUE));
        if (isNewspaper()) return String.format(format, context.getValue().getString(R.string.STRING_NEWSPAPER_FORMAT_VALUE));
        if (isList()) return String.format(format, context.getValue().getString(R.string.LISTS_FILTER_NAME));
        if (isArticle()) return String.format(format, context.getValue().getString(R.string.EXTERNAL_LINK_ARTICLE));
        if (isPodcast()) return String.format(format, context.getValue().getString(R.string.EXTERNAL_LINK_PODCAST));
        if (isSummary()) return String.format(format, context.getValue().getString(R.string.EXTERNAL_LINK_SUMMARY));
        if (isDatabase()) return String.format(format, context.getValue().getString(R.string.EXTERNAL_LINK_DATABASE));
        if (isLearningExperience()) return String.format(format, getSubType());
        if (isAlbum()) return String.format(format, context.getValue().getString(R.string.FORMAT_ALBUM));
        if (isFilm()) return String.format(format, context.getValue().getString(R.string.FORMAT_FILM));
        if (isLearningPill()) return String.format(format, context.getValue().getString(R.string.REUSABLE_KEY_LEARNING_PILL));
        // Any type that no earlier check matches falls back to the ebook label.
        return String.format(format, context.getValue().getString(R.string.REUSABLE_KEY_EBOOK));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns 0 when no check matches; the context is used only for the learning-experience
     * lookup.
     */
    public int getIconResId(Context context) {

        if (isMusicSheet()) return R.drawable.i_round_format_sheet_music_24;
        if (isPhysical()) return FormatDescriptor.fromType(type).getIconResId();
        if (isAudio()) return R.drawable.i_format_audio_24;
        if (isVideo()) return R.drawable.i_format_video_24;
        if (isScorm()) return R.drawable.i_format_education_24;
        if (isImage()) return R.drawable.i_format_image_24;
        if (isMagazine()) return R.drawable.i_format_magazine_24;
        if (isNewspaper()) return R.drawable.i_format_newspaper_24;
        if (isList()) return R.drawable.i_list_notebook_24;
        if (isArticle()) return R.drawable.i_format_article_24;
        if (isDatabase()) return R.drawable.i_format_database_24;
        if (isPodcast()) return R.drawable.i_format_podcast_24;
        if (isSummary()) return R.drawable.i_format_summary_24;
        // Ebook is tested after podcasts, summaries and the other named kinds, so a type that
        // matches one of those and also an ebook code takes that kind's icon.
        if (isEbook()) return R.drawable.i_format_ebook_24;
        if (isAlbum()) return R.drawable.i_round_format_music_album_24;
        if (isFilm()) return R.drawable.i_round_format_movie_24;
        if (isLearningPill()) return R.drawable.i_format_learning_pill;
        if (isLearningExperience()) {
            // Falls back to the default learning experience icon when no drawable matches the base type
            int iconFormatResourceId = ResourceLookup.getIdentifier(context, "i_" + getBaseType() + "_24", "drawable");
            return iconFormatResourceId == 0 ? ResourceLookup.getIdentifier(context, "i_le_01_24", "drawable") : iconFormatResourceId;
        }
        return 0;
    }

    public boolean isAlbum() {
        return type.contains("ALBUM");
    }

    public boolean isArticle() {
        return type.contains("ARTICLE");
    }

    public boolean isAudio() {
        // Podcast and Quanerel types count as audio. MP3, OGG, OGV and OGA count only when the
        // type is at most five characters long or contains FREE, so "MP3" and "FREE_OGG" are audio
        // but "EBOOK_MP3_X" is not.
        return isQuanerel() || type.contains("AUDIO") || type.contains("PODCAST") || ((type.length() <= 5 || type.contains("FREE")) && (type.contains("MP3") || type.contains("OGG") || type.contains("OGV") || type.contains("OGA")));
    }

    public boolean isComic() {
        // Matches "CB_" anywhere, so "TIPO_CB_WATERMARK" and "TIPO_CB_DIRECT_DOWNLOAD" are comics
        // and therefore also ebooks.
        return type.contains("CB_");
    }

    public boolean isDownloadable() {
        return isEbook() || isAudioOrVideo() || isScorm();
    }

    public boolean isDatabase() { return type.contains("DATABASE"); }

    public boolean isEbook() {
        // Comic and HTML codes count as ebooks, so isDownloadable and isConsumable also hold for
        // them.
        return type.contains("EBOOK") || isEpub() || isPdf() || isComic() || isHtml();
    }

    public boolean isEpub() {
        return type.contains("EPUB");
    }

    /**
     * This is a substring test, so "LE_" anywhere in the upper-cased type matches, not only at its
     * start.
     */
    public boolean isLearningExperience() { return type.contains("LE_"); }

    public boolean isFilm() { return type.contains("FILM"); }

    @Override
    public String toString() {
        // Returns the upper-cased code, not the original input kept in description.
        return type;
    }

    public boolean isQuanerel() {
        return type.contains("QUANEREL");
    }

    public boolean isFree() {
        return type.contains("FREE");
    }

    public boolean isHtml() {
        return type.contains("HTML");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: type first, then description.
        dest.writeString(type);
        dest.writeString(description);
    }

    public boolean isImage() {
        return type.contains("IMAGE") || type.contains("JPG");
    }

    public boolean isList() {
        return type.contains("LIST");
    }

    public boolean isMagazine() {
        return type.contains("MAGAZINE");
    }

    /**
     * Rebuilds instances through the private Parcel constructor; newArray lets the framework
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<BookInfoFormat> CREATOR = new Parcelable.Creator<BookInfoFormat>() {
        public BookInfoFormat createFromParcel(Parcel in) {
            return new BookInfoFormat(in);
        }

        public BookInfoFormat[] newArray(int size) {
            return new BookInfoFormat[size];
        }
    };
}
