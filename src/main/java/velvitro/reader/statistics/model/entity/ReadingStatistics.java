/*
 * Holds the reading statistics as Gson fills them from JSON, each field bound to the key in its
 * SerializedName. Keys missing from the JSON leave numbers at 0 and objects null. The getters of
 * the title and the hourly array turn null into an empty value; the other getters return their
 * fields as they are.
 */
package velvitro.reader.statistics.model.entity;

import com.google.gson.annotations.SerializedName;

import velvitro.reader.record.model.dao.Record;

/**
 * The user's reading statistics: the last book read (times in milliseconds) and the totals over all
 * books, with the minutes read in each hour of the day.
 */
public class ReadingStatistics {

    @SerializedName("book")
    private Record book;
    @SerializedName("bookTitle")
    private String bookTitle;
    @SerializedName("firstReadingDate")
    private long firstReadingDate;
    @SerializedName("lastReadingDate")
    private long lastReadingDate;
    @SerializedName("readingTime")
    private long readingTime;
    @SerializedName("pagesRead")
    private int pagesRead;
    @SerializedName("percentRead")
    private int percentRead;
    @SerializedName("totalTitles")
    private int totalTitles;
    @SerializedName("totalReadingTime")
    private long totalReadingTime;
    @SerializedName("totalPagesRead")
    private int totalPagesRead;
    @SerializedName("hourlyReading")
    private Integer[] hourlyReading;

    public Record getBook() {
        return book;
    }

    public String getBookTitle() {
        // A missing or null bookTitle reads as "", so callers can show it without a null check.
        return bookTitle == null ? "" : bookTitle;
    }

    public long getFirstReadingDate() {
        return firstReadingDate;
    }

    public long getLastReadingDate() {
        return lastReadingDate;
    }

    public long getReadingTime() {
        return readingTime;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public int getPercentRead() {
        return percentRead;
    }

    public int getTotalTitles() {
        return totalTitles;
    }

    public long getTotalReadingTime() {
        return totalReadingTime;
    }

    public int getTotalPagesRead() {
        return totalPagesRead;
    }

    /** Minutes read in each hour of the day, from 0 h; never null. */
    public Integer[] getHourlyReading() {
        // An array given by the JSON is returned itself, not a copy, so changes to it change the
        // held statistics.
        return hourlyReading == null ? new Integer[0] : hourlyReading;
    }
}
