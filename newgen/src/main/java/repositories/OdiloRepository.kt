/*
 * Saves the library as Gson JSON under one preference key and parses it back on each collection.
 * Saving again replaces the previous library, and getClientLibrary emits at most once and then
 * completes.
 */
package repositories

import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import storage.PreferenceStore
import velvitro.reader.domain.ClientLibrary

/** The library the patron signed in to, kept on the device. */
class OdiloRepository(private val store: PreferenceStore) {
    private val gson = Gson()

    fun saveClientLibrary(library: ClientLibrary) = store.putString(CLIENT_LIBRARY, gson.toJson(library))

    /** The stored library; nothing is emitted while none is stored. */
    fun getClientLibrary(): Flow<ClientLibrary> = flow {
        store.getString(CLIENT_LIBRARY, "").takeIf { it.isNotEmpty() }
            ?.let { emit(gson.fromJson(it, ClientLibrary::class.java)) }
    }

    private companion object {
        const val CLIENT_LIBRARY = "client_library"
    }
}
