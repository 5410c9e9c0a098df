/*
 * Reads and writes one SharedPreferences file, and Gson turns the token and the configuration into
 * JSON text and back. Every read parses the stored text again. The patron id and the token are
 * only read in this class, while putString and saveConfiguration are the writers. A patron id that
 * was never stored reads as an empty string.
 */
package app.prefs

import android.content.Context
import com.google.gson.Gson
import pj.TokenResponse

/**
 * The data layer's settings: the signed-in patron, the session token and the raw server answers
 * kept for later (`putString`). Values live in one private SharedPreferences file.
 */
class HandlePreferences(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** The signed-in patron's id, empty when nobody is signed in. */
    fun patronId(): String = prefs.getString(PATRON_ID, null) ?: ""

    /** The stored session token (JSON), or null when none was stored. */
    fun token(): TokenResponse? = prefs.getString(TOKEN, null)?.let { gson.fromJson(it, TokenResponse::class.java) }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a read right after
     * sees the new value; writing the same key again replaces it.
     */
    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /** Keeps the configuration as the server sent it (JSON); a null configuration is kept as "null". */
    fun saveConfiguration(configuration: ak.Configuration?) {
        putString(CONFIGURATION, gson.toJson(configuration))
    }

    /** The configuration last kept by [saveConfiguration], or null when none (or a null one) was kept. */
    fun configuration(): ak.Configuration? =
        prefs.getString(CONFIGURATION, null)?.let { gson.fromJson(it, ak.Configuration::class.java) }

    /**
     * These names are the keys on disk; renaming one leaves values saved under the old name
     * unread.
     */
    private companion object {
        const val FILE = "handle_preferences"
        const val PATRON_ID = "patronId"
        const val TOKEN = "token"
        const val CONFIGURATION = "Configuration"
    }
}
