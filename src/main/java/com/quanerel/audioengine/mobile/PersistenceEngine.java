/*
 * Reads and writes the content and chapters tables through a SQLBrite BriteDatabase. Queries
 * return Observables that emit again when their table changes, mapped to Content or Chapter models
 * by the MobileContent and MobileChapter mappers, with null emitted when no row matches; the
 * contains checks and the downloaded-content lookup block on the first emission. Writes turn
 * models into ContentValues through the model builders and match rows by contentId, plus part and
 * chapter number for chapters. The constructor injects the database from AudioEngine's component,
 * so that component must exist before an instance is made.
 */
package com.quanerel.audioengine.mobile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;

import com.quanerel.audioengine.exceptions.AudioEngineException;
import com.quanerel.audioengine.mobile.model.MobileChapter;
import com.quanerel.audioengine.mobile.model.MobileContent;
import com.quanerel.audioengine.model.Chapter;
import com.quanerel.audioengine.model.Content;
import com.quanerel.audioengine.model.DownloadStatus;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

import timber.log.Timber;

/**
 * PersistenceEngine houses the logic for making database calls for the app. We need to appropriately
 * call the db class and get the result of the request and produce a result back to the calling class.
 */

@Singleton
public class PersistenceEngine {

    @Inject BriteDatabase db;
    private static final String TAG = "PersistenceEngine";

    public PersistenceEngine() {
        AudioEngine.getMobileEngineComponent().inject(this);
    }

    /**
     * mapToOneOrDefault emits the matching row as Content, or null when no row has this contentId;
     * the id is bound as a ? argument, so no quoting is needed.
     */
    public Observable<Content> getContent(String contentId) {
        return db.createQuery("content", "SELECT * FROM content WHERE contentId = ?", contentId)
                .mapToOneOrDefault(MobileContent.SINGLE_MAPPER, null );
    }

    public Observable<Chapter> getChapter(String contentId, Integer part, Integer chapter){
        // Arguments are bound as strings, so part and chapter are converted; a null part or
        // chapter is unboxed here and throws NullPointerException.
        final String[] chapterQuery = new String[]{contentId, Integer.toString(part), Integer.toString(chapter)};
        Timber.tag(TAG).d("Querying for chapter " + new Chapter(contentId,part,chapter));
        return db.createQuery("chapters",
                "SELECT * FROM chapters WHERE contentId = ? AND partNumber = ? AND chapterNumber = ?", chapterQuery)
                .mapToOneOrDefault(MobileChapter.MAPPER, null);
    }

    /**
     * Emits the whole chapter list in part order, then chapter order, e.g. part 1 chapter 9 before
     * part 2 chapter 1; emits an empty list when the content has no chapters.
     */
    public Observable<List<Chapter>> getChapters(String contentId){
        final String[] chapterQuery = new String[]{contentId};
        Timber.tag(TAG).d("Querying for chapters " + contentId);
        return db.createQuery("chapters",
                "SELECT * FROM chapters WHERE contentId = ? ORDER BY partNumber ASC, chapterNumber ASC", chapterQuery)
                .mapToList(MobileChapter.MAPPER);
    }

    /**
     * Unlike build(Chapter), this does not pass downloadStatus or path to the builder; put(List)
     * uses this overload for chapters whose insert was skipped.
     */
    public void update(Chapter chapter){
        update(chapter, new MobileChapter.Builder()
                .contentId(chapter.contentId)
                .partNumber(chapter.partNumber)
                .chapterNumber(chapter.chapterNumber)
                .duration(chapter.duration)
                .key(chapter.key)
                .size(chapter.size)
                .build());
    }

    /**
     * Full set of chapter columns, used when inserting a new row.
     */
    private ContentValues build(Chapter chapter) {
        return new MobileChapter.Builder()
                .contentId(chapter.contentId)
                .partNumber(chapter.partNumber)
                .chapterNumber(chapter.chapterNumber)
                .downloadStatus(chapter.downloadStatus)
                .path(chapter.path)
                .duration(chapter.duration)
                .size(chapter.size)
                .key(chapter.key)
                .build();
    }

    /**
     * Matches exactly one chapter by the composite of contentId, part and chapter; every key in
     * contentValues is written, so callers can pass a partial set such as a single status column,
     * and the count of changed rows is discarded.
     */
    public void update(Chapter chapter, ContentValues contentValues) {
        final String[] whereArgs = new String[]{
                chapter.contentId,
                Integer.toString(chapter.partNumber),
                Integer.toString(chapter.chapterNumber)
        };
        final String whereClause = "contentId = ? AND partNumber = ? AND chapterNumber = ?";
        db.update("chapters", contentValues, whereClause, whereArgs);
    }

    /**
     * Returns the number of content rows updated, which is 0 when the contentId is not stored.
     */
    public int update(Content content) {
        return update(content, build(content));
    }

    /**
     * Maps every Content field to its column; the model field titleAcquisitionStastus feeds the
     * aquisitionStatus column.
     */
    private ContentValues build(Content content) {
        return new MobileContent.Builder()
                .contentId(content.contentId)
                .title(content.title)
                .subTitle(content.subTitle)
                .description(content.description)
                .coverUrl(content.coverUrl)
                .abridgement(content.abridgement)
                .bisac1(content.bisac1)
                .bisac2(content.bisac2)
                .bisac3(content.bisac3)
                .publisher(content.publisher)
                .language(content.language)
                .narrator(content.narrator)
                .author(content.author)
                .size(content.size)
                .runtime(content.runtime)
                .genre(content.genre)
                .copyright(content.copyright)
                .commonCore(content.commonCore)
                .chapterized(content.chapterized)
                .gradeLevel(content.gradeLevel)
                .sampleUrl(content.sampleUrl)
                .series(content.series)
                .aquisitionStatus(content.titleAcquisitionStastus)
                .streetDate(content.streetDate)
                .timesBestSellerDate(content.timesBestSellerDate)
                .metadataSignature(content.metadataSignature)
                .build();
    }

    public int update(Content content, ContentValues contentValues) {
        final String whereClause = "contentId = ?";
        final String[] whereArgs = new String[]{content.contentId};
        return db.update("content", contentValues, whereClause, whereArgs);
    }

    /**
     * With CONFLICT_IGNORE a conflicting content row is skipped instead of raising an error,
     * leaving the stored row as it was; its chapters are still inserted or updated afterwards.
     */
    public long put(@NonNull Content content){
        long insertedRow = db.insert("content", build(content), SQLiteDatabase.CONFLICT_IGNORE);
        if(content.hasChapters()){
            put(content.chapters);
        }
        return insertedRow;
    }

    public long put(Chapter chapter) throws SQLiteConstraintException{
        return db.insert("chapters", build(chapter), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void put(List<Chapter> chapterList) throws SQLiteConstraintException {
        for(Chapter chapter : chapterList){
            // A result of -1 means the row was not inserted, which is treated as the chapter
            // already being stored, so that row is updated from the chapter's duration, key and
            // size instead.
            if(put(chapter) == -1){
                update(chapter);
            }
        }
    }

    /**
     * With no where clause, every chapter row of every content receives these values.
     */
    public void updateAllChapters(ContentValues contentValues) {
        db.update("chapters", contentValues, null, new String[]{});
    }

    /**
     * Chapters are removed before content; each delete notifies observers of its own table.
     */
    public void clear() {
        db.delete("chapters", null, new String[0]);
        db.delete("content", null, new String[0]);
    }

    /**
     * Blocks until getChapter emits; true when a matching row exists, since the query emits null
     * otherwise.
     */
    boolean contains(Chapter chapter) {
       return getChapter(chapter.contentId, chapter.partNumber, chapter.chapterNumber).toBlocking().first() != null;
    }

    boolean contains(Content content) {
        return getContent(content.contentId).toBlocking().first() != null;
    }

    /**
     * Returns one Content per distinct contentId that has at least one chapter marked DOWNLOADING
     * or DOWNLOADED, in cursor order, or an empty list when there are none.
     */
    public List<Content> getDownloadingAndDownloadedContent() throws AudioEngineException {
        Cursor distinctIdCursor = null;
        List<Content> contentList = new ArrayList<>();
        String sql = "SELECT DISTINCT contentId FROM chapters WHERE downloadStatus = ? OR downloadStatus = ?";
        String[] args = {DownloadStatus.DOWNLOADING.name(), DownloadStatus.DOWNLOADED.name()};
        try {
            distinctIdCursor = db.query(sql, args);
            // moveToFirst is false for an empty result, which takes the warning branch and leaves
            // the list empty.
            if (distinctIdCursor != null && distinctIdCursor.moveToFirst()) {
                while(!distinctIdCursor.isAfterLast()) {
                    String contentId = distinctIdCursor.getString(0);
                    Timber.tag(TAG).d("Adding content " + contentId);
                    // Each id runs a further blocking query; if the content row is absent the
                    // query emits null and null is added to the list.
                    contentList.add(getContent(contentId).toBlocking().first());
                    distinctIdCursor.moveToNext();
                }
            } else {
                Timber.tag(TAG).w("Query returned no downloading or downloaded chapters!!");
            }
        } catch (SQLiteException sqle) {
            // The cursor is closed here because the close after the try block is skipped once the
            // exception is rethrown as an AudioEngineException carrying the SQLite message.
            if (distinctIdCursor != null){
                distinctIdCursor.close();
            }
            throw new AudioEngineException(sqle.getMessage());
        }
        // Normal path: the cursor is closed before returning.
        if (distinctIdCursor != null){
            distinctIdCursor.close();
        }
        return contentList;
    }
}
