/*
 * Stores the search history as one JSON list under a single preference key and exposes it through
 * small use cases. Every change reads the whole list, edits it and writes it back. The
 * Flow-returning use cases act only when collected, while UpdateSearchHistory writes at once.
 */
package history

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import entities.SearchHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The patron's searches, newest first, kept in the device's preferences. */
class SearchHistoryStore(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * When no list is stored, the result is an empty one.
     */
    fun all(): List<SearchHistory> = prefs.getString(ENTRIES, null)
        ?.let { gson.fromJson<List<SearchHistory>>(it, object : TypeToken<List<SearchHistory>>() {}.type) }
        .orEmpty()

    /** A search run again moves to the top instead of appearing twice. */
    fun add(entry: SearchHistory) = save(listOf(entry) + (all() - entry))

    /**
     * Subtracting an element from a list drops only its first equal entry, by SearchHistory's
     * equality.
     */
    fun remove(entry: SearchHistory) = save(all() - entry)

    fun clear() = prefs.edit().remove(ENTRIES).apply()

    /**
     * apply updates the preferences in memory at once and writes the file in the background.
     */
    private fun save(entries: List<SearchHistory>) = prefs.edit().putString(ENTRIES, gson.toJson(entries)).apply()

    private companion object {
        const val FILE = "search_history"
        const val ENTRIES = "entries"
    }
}

class GetSearchHistory(private val store: SearchHistoryStore) {
    operator fun invoke(): Flow<List<SearchHistory>> = flow { emit(store.all()) }
}

class UpdateSearchHistory(private val store: SearchHistoryStore) {
    operator fun invoke(query: String, textType: String, param: String) = store.add(SearchHistory(query, textType, param))
}

class DeleteSearchHistoryEntry(private val store: SearchHistoryStore) {
    operator fun invoke(entry: SearchHistory): Flow<Unit> = flow { emit(store.remove(entry)) }
}

class DeleteAllSearchHistory(private val store: SearchHistoryStore) {
    operator fun invoke(): Flow<Unit> = flow { emit(store.clear()) }
}
