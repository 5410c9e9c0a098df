package storage

import java.util.Collections
import java.util.WeakHashMap
import kotlin.concurrent.thread
import android.content.SharedPreferences

/**
 * Loads the preference files that the stores opened so far use from disk on a background thread,
 * so that the first reads on the main thread do not wait for the disk.
 */
object StorageInitializer {
    private val files: MutableSet<SharedPreferences> = Collections.newSetFromMap(WeakHashMap())

    @Volatile
    var isInitialized = false
        private set

    internal fun register(prefs: SharedPreferences) {
        synchronized(files) { files.add(prefs) }
    }

    fun initialize() {
        val toLoad = synchronized(files) { files.toList() }
        thread(name = "storage-init", isDaemon = true) {
            toLoad.forEach { it.all }
            isInitialized = true
        }
    }
}
