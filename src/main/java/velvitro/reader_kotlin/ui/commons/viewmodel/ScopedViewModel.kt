/*
 * Combines a dispatcher with a replaceable job so subclasses can call launch directly on the
 * ViewModel. The coroutine context is rebuilt from the current job on every read, so coroutines
 * launched after initScope use the new job. Subclasses get the application context and a
 * connectivity check through Koin.
 */
package velvitro.reader_kotlin.ui.commons.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import network.NetworkUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import kotlin.coroutines.CoroutineContext

/**
 * A ViewModel that is itself the coroutine scope of its work, on the given dispatcher. The scope
 * is open from construction; initScope() opens a fresh one, destroyScope() cancels it, and clearing
 * the ViewModel cancels it too.
 */
abstract class ScopedViewModel(private val uiDispatcher: CoroutineDispatcher) : ViewModel(), CoroutineScope, KoinComponent {

    /**
     * A SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     */
    protected var job: Job = SupervisorJob()

    /** The application's context (Koin's). */
    protected val context: Context get() = get()

    /**
     * Read on each launch, so it always uses the current job.
     */
    override val coroutineContext: CoroutineContext
        get() = uiDispatcher + job

    fun initScope() {
        // Replaces the job only after it has been cancelled or has completed, so calling this
        // twice keeps the coroutines already running.
        if (!job.isActive) job = SupervisorJob()
    }

    fun destroyScope() {
        // Cancels every coroutine launched so far; new launches fail to start until initScope runs
        // again.
        job.cancel()
    }

    override fun onCleared() {
        destroyScope()
        super.onCleared()
    }

    /**
     * Builds a new NetworkUtils from the Koin context on each call.
     */
    protected fun isConnectionAvailable(): Boolean = NetworkUtils(context).isConnected()
}
