package startup

import android.app.Application
import android.os.SystemClock
import appstate.AppStateRegistry

/** Runs once per process after the Application is set up: notes when, and tells the app-state listeners. */
object StartupManager {
    var startedAt: Long = 0
        private set

    fun start(application: Application) {
        if (startedAt != 0L) return
        startedAt = SystemClock.elapsedRealtime()
        AppStateRegistry.initialize(application)
        AppStateRegistry.notifyStartup()
    }
}
