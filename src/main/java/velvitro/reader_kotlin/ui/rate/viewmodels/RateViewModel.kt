/*
 * Decides whether to prompt the user to rate the app by counting app starts and distinct opened
 * resources through injected use cases, and exposes the result as a StateFlow of RateState. Each
 * public event method starts a coroutine, changes the state, or both. A permission flag is loaded
 * at construction and gates both the counting and the prompt. Choosing to rate or not to rate
 * stores a refusal and resets both counters, while remind-later only resets them.
 */
package velvitro.reader_kotlin.ui.rate.viewmodels

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import tracking.Analytics
import usecases.GetAppStarts
import usecases.GetResourcesOpened
import usecases.GetUserCanRateApp
import usecases.SetAppStarts
import usecases.SetResourcesOpened
import usecases.SetUserWantsToRateApp

class RateViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val getUserCanRateApp: GetUserCanRateApp,
    private val getAppStarts: GetAppStarts,
    private val getResourcesOpened: GetResourcesOpened,
    private val setAppStarts: SetAppStarts,
    private val setUserWantsToRateApp: SetUserWantsToRateApp,
    private val setResourcesOpened: SetResourcesOpened,
    private val analytics: Analytics
) : ScopedViewModel(uiDispatcher) {

    companion object {
        /**
         * Both thresholds are inclusive, so the fifth start with two distinct resources is enough.
         */
        const val MIN_APP_OPENINGS = 5
        const val MIN_DIFFERENT_RESOURCES_OPEN = 2
    }

    data class RateState(
        val showRate: Boolean = false,
        val rateApp: Boolean = false
    )

    private val _status = MutableStateFlow(RateState())
    val state = _status.asStateFlow()

    /**
     * Stays true until the first value from getUserCanRateApp arrives, and errors from that flow
     * leave it unchanged.
     */
    private var isRateAppAllowed: Boolean = true

    init {
        checkIfRateAppAllowed()
    }

    private fun addResourceOpened(recordId: String) = launch {
        getResourcesOpened(true).collect { resources ->
            if (!resources.contains(recordId)) {
                // The new id goes first, ahead of the stored ids, and ids already in the list are
                // skipped.
                val newList = mutableListOf(recordId)
                newList.addAll(resources)
                updateResourcesOpened(newList)
            }
        }
    }

    private fun checkIfRateAppAllowed() = launch {
        getUserCanRateApp()
            .catch { }
            .collect { allowed ->
                isRateAppAllowed = allowed
            }
    }

    private fun checkRequirements() = launch {

        val appStartsFlow = getAppStarts(true)
        val diffResourcesFlow = getResourcesOpened(true)

        // Emits only after both flows have emitted, then recomputes whenever either emits. For
        // example, 5 starts with 1 resource gives false, and 5 with 2 gives true. The flag is read
        // at that moment, not observed.
        combine(
            appStartsFlow,
            diffResourcesFlow
        ) { appStarts, differentResourcesOpen ->
            isRateAppAllowed &&
                    (appStarts >= MIN_APP_OPENINGS &&
                    differentResourcesOpen.size >= MIN_DIFFERENT_RESOURCES_OPEN)
        }.collect { allRequirementsMet ->
            _status.update {
                it.copy(showRate = allRequirementsMet)
            }
        }
    }

    private fun cleanRateData() = launch {
        // The counters are cleared one after the other, because the second write starts only after
        // the first flow completes.
        setAppStarts(0, true).collect()
        setResourcesOpened(listOf(), true).collect()
    }

    private fun dismissDialog() {
        _status.update {
            it.copy(showRate = false)
        }
    }

    private fun doNotRateApp() = launch {
        setUserWantsToRateApp(false)
            .collect {
                checkIfRateAppAllowed() // Reload whether rating may still be offered
            }
    }

    private fun updateAppStarts() = launch {
        // Reads the count and stores count + 1, so 4 becomes 5. A newer read cancels a pending
        // write.
        getAppStarts(true)
            .flatMapLatest { appStarts ->
                setAppStarts((appStarts + 1), true)
            }.collect()
    }

    private fun updateResourcesOpened(resources: List<String>) = launch {
        setResourcesOpened(resources, true).collect()
    }

    fun onAppOpen() {
        if (isRateAppAllowed) updateAppStarts()
    }

    fun onAppShared() {
        _status.update {
            it.copy(rateApp = false)
        }
    }

    fun onNotRate() {
        analytics.logEvent("EVENT_RATE_APP_NO")
        doNotRateApp()
        cleanRateData()
        dismissDialog()
    }

    fun onRate() {
        analytics.logEvent("EVENT_RATE_APP_YES")
        // Rating also stores the refusal, so the prompt is not offered again. dismissDialog only
        // clears showRate, so rateApp stays true until onAppShared.
        doNotRateApp()
        cleanRateData()
        _status.update {
            it.copy(rateApp = true)
        }
        dismissDialog()
    }

    fun onRemindMeLater() {
        analytics.logEvent("EVENT_RATE_APP_LATER")
        cleanRateData()
        dismissDialog()
    }

    fun onResourceOpen(recordId: String) {
        if (isRateAppAllowed) addResourceOpened(recordId)
    }

    fun onResume() {
        checkRequirements()
    }
}
