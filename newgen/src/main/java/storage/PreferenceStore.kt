/*
 * Stores strings, ints, booleans and string lists as encrypted text under plain keys, converting
 * each back on read and falling back to the caller's default. Every write is queued with apply,
 * and the file is registered so StorageInitializer can load it early.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import security.Encryptor

/**
 * The app's key-value store: one private SharedPreferences file whose values are kept encrypted by
 * the Encryptor (keys stay plain). A value that no longer decrypts reads as the default.
 */
class PreferenceStore(context: Context, private val encryptor: Encryptor) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences_v2", Context.MODE_PRIVATE)

    init {
        // StorageInitializer holds the file weakly and loads it from disk when its initialize
        // runs.
        StorageInitializer.register(prefs)
    }

    private fun read(key: String): String? = prefs.getString(key, null)?.let { encryptor.decrypt(it) }

    private fun write(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the key instead of encrypting it.
            if (value == null) remove(key) else putString(key, encryptor.encrypt(value))
        }.apply()
    }

    fun getString(key: String, default: String): String = read(key) ?: default
    fun putString(key: String, value: String?) = write(key, value)

    /**
     * Text that is not a whole number, such as "abc", gives the default.
     */
    fun getInt(key: String, default: Int): Int = read(key)?.toIntOrNull() ?: default
    fun putInt(key: String, value: Int) = write(key, value.toString())

    /**
     * Only "true" or "false" exactly convert; any other text gives the default.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = read(key)?.toBooleanStrictOrNull() ?: default
    fun putBoolean(key: String, value: Boolean) = write(key, value.toString())

    fun getStringList(key: String): List<String> = read(key)?.let { json ->
        val array = JSONArray(json)
        List(array.length()) { array.getString(it) }
    } ?: emptyList()

    fun putStringList(key: String, value: List<String>) = write(key, JSONArray(value).toString())

    /**
     * Checks the raw key, so this is true even for a value that no longer decrypts.
     */
    fun contains(key: String): Boolean = prefs.contains(key)
    fun remove(key: String) = write(key, null)
}
