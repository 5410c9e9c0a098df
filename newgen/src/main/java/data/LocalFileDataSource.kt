/*
 * Puts the password into the given PreferenceStore under a fixed key kept in the private
 * companion.
 */
package data

import storage.PreferenceStore

/** The user's credentials kept on the device (encrypted by the store) for signing in again. */
class LocalFileDataSource(private val store: PreferenceStore) {
    fun savePassword(password: String) = store.putString(PASSWORD, password)

    private companion object {
        const val PASSWORD = "user_password"
    }
}
