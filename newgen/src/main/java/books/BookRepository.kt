/*
 * Reads on-device book entries from PreferenceStore. Each BookRecord holds the Quanerel JSON
 * stored for its id and parses it when asked.
 */
package books

import com.google.gson.Gson
import quanerel.QuanerelInfo
import storage.PreferenceStore

/** The books kept on the device, by record id; an audiobook's Quanerel data is kept as JSON. */
class BookRepository(private val store: PreferenceStore) {

    /**
     * A null id is read as empty. The key is KEY_QUANEREL plus the id (id 42 reads
     * "book_quanerel_42"), and a missing entry gives an empty string.
     */
    fun getBookRecord(id: String?): BookRecord =
        id.orEmpty().let { BookRecord(it, store.getString(KEY_QUANEREL + it, "")) }

    companion object {
        const val KEY_QUANEREL = "book_quanerel_"
    }
}

/** A book on the device; [quaneRelInfo] is empty when it isn't a Quanerel audiobook. */
class BookRecord(val id: String, private val quaneRelInfo: String) {

    /** Its Quanerel data; without any, one with no licence and no chapters. */
    fun getQuaneRelInfoObject(): QuanerelInfo =
        if (quaneRelInfo.isEmpty()) QuanerelInfo(id, null, emptyList())
        else Gson().fromJson(quaneRelInfo, QuanerelInfo::class.java)
}
