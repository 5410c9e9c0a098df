/*
 * Keeps one pending navigation request as a StateFlow. A screen calls navigationRequest, and the
 * host collects state and calls navigationDone after acting. Because a StateFlow replays its
 * current value, a request left unacknowledged is delivered again to the next collector.
 */
package velvitro.reader_kotlin.ui.commons.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Navigation requests that a screen hands to the activity that hosts it (shared through the
 * activity's ViewModelStore). A request stays in [state] until the host has acted on it and calls
 * [navigationDone].
 */
class NavigationViewModel : ViewModel() {

    sealed class Destination {
        object Main : Destination()
    }

    sealed class NavigationState {
        object Idle : NavigationState()
        data class Navigate(val destination: Destination) : NavigationState()
    }

    /**
     * Idle means no request is pending.
     */
    private val _state = MutableStateFlow<NavigationState>(NavigationState.Idle)
    val state: StateFlow<NavigationState> = _state.asStateFlow()

    fun navigationRequest(destination: Destination) {
        // Overwrites any request that has not been handled yet.
        _state.value = NavigationState.Navigate(destination)
    }

    fun navigationDone() {
        // Without this call, the same Navigate value stays current and is seen again on each new
        // collection.
        _state.value = NavigationState.Idle
    }
}
