/*
 * Decides when to show a prompt asking the user to recommend the app, based on stored counts of
 * app starts and distinct opened resources, and exposes the result as a StateFlow. Screen events
 * call the public methods, and each one launches coroutines in the ScopedViewModel scope that read
 * or write through the injected use cases. isRecommendAppAllowed is loaded at construction and
 * again after a share or refusal, and it gates both counting and the showRecommend check. Only
 * checkRequirements, started from onResume, ever sets showRecommend to true.
 */
package velvitro.reader_kotlin.ui.recommend.viewmodels

import av.Analytics
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import ro.GetAppStarts
import ro.GetResourcesOpened
import ro.GetUserCanRecommendApp
import ro.SetAppStarts
import ro.SetResourcesOpened
import ro.SetUserWantsToRecommendApp

class RecommendViewModel(uiDispatcher: CoroutineDispatcher,
                         private val getUserCanRecommendApp: GetUserCanRecommendApp,
                         private val getAppStarts: GetAppStarts,
                         private val getResourcesOpened: GetResourcesOpened,
                         private val setAppStarts: SetAppStarts,
                         private val setUserWantsToRecommendApp: SetUserWantsToRecommendApp,
                         private val setResourcesOpened: SetResourcesOpened,
                         private val analytics: Analytics
) : ScopedViewModel(uiDispatcher) {

    private val _status = MutableStateFlow(RecommendState())
    val state: StateFlow<RecommendState> = _status.asStateFlow()

    /**
     * Starts as true until getUserCanRecommendApp emits. Because it is a plain var, combine reads
     * it only when one of the stored flows emits, not when the var itself changes.
     */
    private var isRecommendAppAllowed = true

    init {
        checkIfRecommendAppAllowed()
    }

    private fun checkRequirements() = launch {
        // Recomputes whenever either stored flow emits. For example, 10 starts, 3 distinct
        // resources and permission true give true, while 9 starts give false. Each onResume
        // launches another collector.
        combine(getAppStarts(), getResourcesOpened()) { sesions, resources ->
            isRecommendAppAllowed && sesions >= MIN_APP_OPENINGS && resources.size >= MIN_DIFFERENT_RESOURCES_OPEN
        }.collect { canRecommend ->
            _status.update { currentState ->
                currentState.copy(showRecommend = canRecommend)
            }
        }
    }

    private fun checkIfRecommendAppAllowed() = launch {
        // Errors from the flow are swallowed, so isRecommendAppAllowed keeps its previous value.
        getUserCanRecommendApp().catch { }
            .collect { canRecommend -> isRecommendAppAllowed = canRecommend }
    }

    private fun doNotShareApp() = launch {
        setUserWantsToRecommendApp(false)
            .collect {
                // Re-reads the permission after the write, so that later app starts and resource
                // opens stop being counted.
                checkIfRecommendAppAllowed()
            }
    }

    private fun updateAppStarts() = launch {
        // Only the first emission of the stored count is taken, so each app start writes a
        // single increment.
        getAppStarts().take(1).flatMapLatest {
            setAppStarts(it.plus(1))
        }.collect()
    }

    private fun cleanRecommendData() = launch {
        // Both writes run one after the other in one coroutine: the start count is reset before
        // the list is cleared.
        setAppStarts(0).collect()
        setResourcesOpened(emptyList()).collect()
    }

    private fun dismissDialog() {
        _status.update { currentState ->
            currentState.copy(showRecommend = false)
        }
    }

    private fun addResourceOpened(resource: String) = launch {
        // Only the current stored list is read, so later changes to it do not re-run this block.
        // Returning early on a duplicate keeps the list distinct.
        getResourcesOpened().take(1).collect { list ->
            if (list.contains(resource)) return@collect
            // The new resource goes first, followed by the old ones. For example, [a, b] plus c
            // gives [c, a, b].
            val newList = mutableListOf(resource)
            newList.addAll(list)
            updateResourcesOpened(newList)
        }
    }

    private fun updateResourcesOpened(resources: List<String>) = launch {
        setResourcesOpened(resources).collect()
    }

    fun onAppOpen() {
        if (isRecommendAppAllowed)
            updateAppStarts()
    }

    fun onAppShared() {
        _status.update { currentState ->
            currentState.copy(shareApp = false)
        }
    }

    fun onNotShare() {
        analytics.track("EVENT_RECOMMEND_APP_NO")
        // doNotShareApp and cleanRecommendData launch separate coroutines, so their writes are not
        // ordered relative to each other. dismissDialog, by contrast, takes effect immediately.
        doNotShareApp()
        cleanRecommendData()
        dismissDialog()
    }

    fun onRemindMeLater() {
        analytics.track("EVENT_RECOMMEND_APP_LATER")
        cleanRecommendData()
        dismissDialog()
    }

    fun onResourceOpen(recordId: String) {
        if (isRecommendAppAllowed)
            addResourceOpened(recordId)
    }

    fun onResume() {
        checkRequirements()
    }

    fun onShare() {
        analytics.track("EVENT_RECOMMEND_APP_YES")
        doNotShareApp()
        cleanRecommendData()
        // shareApp stays true until onAppShared clears it, while showRecommend is cleared on the
        // next line.
        _status.update { currentState ->
            currentState.copy(shareApp = true)
        }
        dismissDialog()
    }


    data class RecommendState(
        val showRecommend: Boolean = false,
        val shareApp: Boolean = false
    )

    companion object {
        /**
         * Both thresholds are inclusive, because they are compared with >= in checkRequirements.
         */
        const val MIN_APP_OPENINGS = 10
        const val MIN_DIFFERENT_RESOURCES_OPEN = 3
    }

}
