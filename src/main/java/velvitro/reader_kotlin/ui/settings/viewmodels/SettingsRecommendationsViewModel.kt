/*
 * Makes two separate round trips to DataSource. requestShowRecommendations reads the patron's
 * setting into recommendationsChecked, and notifyShowRecommendations sends a new value and, once
 * it is sent, puts it in showRecommendations. Both set the view state to Loading while the call
 * runs and to Loaded afterwards.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.prefs.HandlePreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import remote.DataSource
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel

/** Whether the patron gets recommendations: read from the patron's profile, changed on the server. */
class SettingsRecommendationsViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
) : ScopedViewModel(uiDispatcher) {

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        object Loaded : UiState()
    }

    private val _viewState = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * Starts as Idle and never returns to it; Loaded does not say whether the call succeeded.
     */
    val viewState: StateFlow<UiState> = _viewState

    /** The value read from the profile (sets the switch). */
    private val _recommendationsChecked = MutableLiveData<Boolean>()
    val recommendationsChecked: LiveData<Boolean> = _recommendationsChecked

    /** The value last sent to the server. */
    private val _showRecommendations = MutableLiveData<Boolean>()
    val showRecommendations: LiveData<Boolean> = _showRecommendations

    init {
        initScope()
    }

    fun requestShowRecommendations() {
        launch {
            _viewState.value = UiState.Loading
            // On failure the switch keeps its previous value, yet the state still ends as Loaded.
            runCatching { dataSource.getPatronsInfo(preferences.patronId()).showRecommendations }
                .onSuccess { _recommendationsChecked.value = it }
            _viewState.value = UiState.Loaded
        }
    }

    fun notifyShowRecommendations(show: Boolean) {
        launch {
            _viewState.value = UiState.Loading
            // A failed send leaves showRecommendations unchanged, so observers only see values the
            // server accepted.
            runCatching { dataSource.sendShowRecommendations(show) }
                .onSuccess { _showRecommendations.value = show }
            _viewState.value = UiState.Loaded
        }
    }
}
