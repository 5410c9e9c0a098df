/*
 * Counts taps on the version entry and, on the fifth, publishes a navigation request to the hidden
 * login through navigationState. The screen observes that flow and must call onNavigationDone
 * after navigating, so the request is cleared and not acted on twice.
 */
package velvitro.reader_kotlin.ui.about

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AboutViewModel : ViewModel() {
    
    enum class NavigationTarget {
        NONE, HIDDEN_LOGIN
    }

    data class NavigationState(
        val navigation: NavigationTarget = NavigationTarget.NONE
    )

    private val _navigationState = MutableStateFlow(NavigationState())
    val navigationState: StateFlow<NavigationState> = _navigationState.asStateFlow()

    private var versionClicks = 0

    // Tapping the version five times opens the hidden login.
    fun clickVersion() {
        versionClicks++
        if (versionClicks == 5) {
            _navigationState.value = NavigationState(NavigationTarget.HIDDEN_LOGIN)
            // Resetting to zero means another five taps are needed to trigger it again.
            versionClicks = 0
        }
    }
    
    fun onNavigationDone() {
        _navigationState.value = NavigationState(NavigationTarget.NONE)
    }
}
