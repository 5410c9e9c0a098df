/*
 * A single collection of the statistics flow, started in init, fills the cached list; selectType
 * filters that cache without loading again.
 */
package velvitro.reader_kotlin.ui.statistics.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import statistics.Statistics
import statistics.StatisticsType
import statisticsusecases.GetStatisticsUseCase
import timber.log.Timber

/**
 * The statistics screen: loads the patron's statistics of every medium once, and shows them all or
 * those of one medium ([selectType]). Media the patron has not used are left out; a failed load
 * shows as no statistics.
 */
class StatisticsViewModel(private val getStatisticsUseCase: GetStatisticsUseCase) : ViewModel() {

    sealed class StateUi {
        object Idle : StateUi()
        object Loading : StateUi()
        data class Loaded(val data: List<Statistics>) : StateUi()
    }

    private val _viewState = MutableStateFlow<StateUi>(StateUi.Idle)
    val viewState: StateFlow<StateUi> = _viewState.asStateFlow()

    private var statistics: List<Statistics> = emptyList()
    private var selectedType: StatisticsType? = null

    init {
        viewModelScope.launch {
            // onStart shows Loading before the first value arrives; catch logs an upstream failure
            // and emits an empty list, so the screen still ends as Loaded.
            getStatisticsUseCase()
                .onStart { _viewState.value = StateUi.Loading }
                .catch {
                    Timber.e(it)
                    emit(emptyList())
                }
                .collect { loaded ->
                    statistics = loaded.filter { it.sessions > 0 || it.totalTime > 0 }
                    // Only media with sessions or time are kept, so a medium with 0 sessions and 0
                    // time is dropped; each emission of the flow replaces the cache.
                    emitSelection()
                }
        }
    }

    /** Shows the statistics of one medium, or of all of them when [type] is null. */
    fun selectType(type: StatisticsType?) {
        selectedType = type
        // Before the load ends, the choice is only stored, and it applies when the statistics
        // arrive.
        if (_viewState.value is StateUi.Loaded) emitSelection()
    }

    private fun emitSelection() {
        // With books and audio loaded, selecting audio shows only the audio entry; null shows
        // both.
        _viewState.value = StateUi.Loaded(statistics.filter { selectedType == null || it.type == selectedType })
    }
}
