/*
 * Use cases of the media player. They cover bookmarks (read from the media service, written and
 * deleted through DataSource), the last listening place, a cover cached on the device, and two
 * values kept in PreferenceStore. The two private mappers at the end convert between
 * entities.Bookmark and records.Bookmark. Flows are cold, so the patron id is read only on
 * collection, and a failure ends the flow.
 */
package mediausecases

import android.content.Context
import app.prefs.HandlePreferences
import entities.Bookmark
import entities.MediaSetting
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import mappers.toBookmark
import network.RetrofitDb
import records.MediaItem
import remote.DataSource
import reporting.ErrorReporter
import storage.PreferenceStore
import java.io.File
import records.Bookmark as RecordBookmark

/** The bookmarks the patron keeps in a medium, from the media service. */
class GetBookmarksUseCase(
    private val retrofitDb: RetrofitDb,
    private val handlePreferences: HandlePreferences
) {
    operator fun invoke(recordId: String): Flow<List<Bookmark>> = flow { emit(load(recordId)) }

    /**
     * This suspend form is shared with PostBookmarksUseCase, which reloads the list after a post.
     */
    suspend fun load(recordId: String): List<Bookmark> =
        retrofitDb.mediaService().getBookmarkMedia(recordId, handlePreferences.patronId())
            .map { it.toBookmark().toPlayerBookmark() }
}

/** Keeps a bookmark on the server; gives the medium's bookmarks then, or null when none was kept. */
class PostBookmarksUseCase(
    private val dataSource: DataSource,
    private val getBookmarks: GetBookmarksUseCase,
    private val handlePreferences: HandlePreferences
) {
    operator fun invoke(bookmark: Bookmark): Flow<List<Bookmark>?> = flow {
        // A null post answer skips the reload and emits null. Any other answer refetches the whole
        // list.
        val posted = dataSource.postBookmark(bookmark.toRecordBookmark(handlePreferences.patronId()))
        emit(posted?.let { getBookmarks.load(bookmark.recordId) })
    }
}

class DeleteBookmarkUseCase(
    private val dataSource: DataSource,
    private val handlePreferences: HandlePreferences
) {
    operator fun invoke(bookmark: Bookmark): Flow<Bookmark?> = flow {
        emit(dataSource.deleteBookmark(bookmark.toRecordBookmark(handlePreferences.patronId()))?.toPlayerBookmark())
    }
}

/**
 * Where the patron last was in a medium: the server's place when it is newer than the one the
 * device kept ([lastUsedDate], [chapter], [progress] in ms), else the device's.
 */
class CheckLastUsedUseCase(
    private val dataSource: DataSource,
    private val handlePreferences: HandlePreferences
) {
    operator fun invoke(recordId: String, lastUsedDate: Long, chapter: Int, progress: Long): Flow<MediaItem> = flow {
        val remote = dataSource.getLastListening(handlePreferences.patronId(), recordId)
        // Only a strictly newer server date wins. For example, server 1000 against device 900
        // gives the server item. With device 1000, a new item is built instead, with progress as
        // the position and the record id as mediaId.
        emit(
            if (remote.date > lastUsedDate) remote
            else MediaItem(chapter = chapter, date = lastUsedDate, position = progress, mediaId = recordId)
        )
    }
}

/** The cover kept on the device for a record (covers/<record id>.jpg in the app's files), if any. */
class GetLocalCover(private val context: Context) {
    /**
     * Returns a file: URI string only when the file exists; otherwise null.
     */
    operator fun invoke(recordId: String): String? =
        File(File(context.filesDir, "covers"), "$recordId.jpg").takeIf { it.exists() }?.toURI()?.toString()
}

/** The player's error left to show (a player.PlayerError ordinal; 0: none). */
class GetPendingMediaPlayerAlertUseCase(private val store: PreferenceStore) {
    operator fun invoke(): Flow<Int> = flow { emit(store.getInt(ErrorReporter.KEY_PENDING_ALERT, 0)) }
}

class SetPendingMediaPlayerAlertUseCase(private val store: PreferenceStore) {
    /**
     * Stores the given ordinal as is. Writing 0 makes the getter report no alert.
     */
    operator fun invoke(alert: Int) = store.putInt(ErrorReporter.KEY_PENDING_ALERT, alert)
}

/** Keeps the speed the patron chose for a medium. */
class SetMediaSettingUseCase(private val store: PreferenceStore) {
    operator fun invoke(setting: MediaSetting): Flow<Unit> = flow {
        // Uses one key per record; for example, record 123 uses media_speed_123. The speed is
        // stored as its toString text.
        store.putString(KEY_SPEED + setting.recordId, setting.speed.toString())
        emit(Unit)
    }

    companion object {
        const val KEY_SPEED = "media_speed_"
    }
}

/**
 * A null mediaId gives an empty recordId. checkoutId is left empty, and the bookmark is marked
 * both synced and synchronizable.
 */
private fun RecordBookmark.toPlayerBookmark() = Bookmark(
    id = id,
    recordId = mediaId.orEmpty(),
    checkoutId = "",
    name = note,
    chapterIndex = chapter,
    time = position,
    createDate = createdAt.toString(),
    synced = true,
    synchronizable = true
)

/**
 * A createDate that is not a whole number becomes the current time in milliseconds.
 * toPlayerBookmark writes createdAt back as that number.
 */
private fun Bookmark.toRecordBookmark(userId: String) = RecordBookmark(
    chapter = chapterIndex,
    createdAt = createDate.toLongOrNull() ?: System.currentTimeMillis(),
    id = id,
    note = name,
    mediaId = recordId,
    position = time,
    userId = userId
)
