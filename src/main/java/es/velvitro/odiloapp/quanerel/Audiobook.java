/*
 * Gson model of an audiobook's metadata, with SerializedName mapping the JSON keys onto Java
 * fields, plus two helpers over its chapter list.
 */
package es.velvitro.odiloapp.quanerel;

import com.quanerel.audioengine.model.Chapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Audiobook {
    public List<String> author;

    @SerializedName("cover_url")
    public String coverUrl;

    public List<String> series;
    public String publisher;
    public String abridgement;
    public List<String> awards;

    @SerializedName("BISAC1")
    public String bisac1;

    @SerializedName("BISAC2")
    public String bisac2;

    @SerializedName("BISAC3")
    public String bisac3;

    public String copyright;
    public String description;
    public String genre;

    @SerializedName("id")
    public String contentId;

    @SerializedName("metadata_sig")
    public String metadataSignature;

    public String runtime;
    public List<String> narrator;
    public String language;
    @SerializedName("grade_level")
    public String gradeLevel;

    @SerializedName("sample_url")
    public String sampleUrl;
    public List<Chapter> chapters;

    @SerializedName("common_core")
    public boolean commonCore;

    @SerializedName("title_acquisition_status")
    public String titleAcquisitionStastus;

    public boolean chapterized;
    public String title;

    @SerializedName("sub_title")
    public String subTitle;

    /**
     * Boxed Long, so a missing actual_size stays null.
     */
    @SerializedName("actual_size")
    public Long size;

    @SerializedName("genre_list")
    public List<String> secondaryGenre;

    public int getFirstChapter() {
        // Returns the number of the first listed chapter, which need not be 1; it throws if
        // chapters is null or empty.
        return this.chapters.get(0).chapterNumber;
    }

    public int getTotalChapters() {
        // Counts the listed chapters and throws if the JSON had no chapters list.
        return this.chapters.size();
    }
}
