/*
 * Tracks which issue dates exist and which one is selected, along with a display form of the
 * selected date made by DateUtils.getFormatDate. Call init before any clicks, because
 * onCalendarDateClick only accepts dates already in the list.
 */
package velvitro.reader_kotlin.ui.record

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import utils.DateUtils

class RecordCalendarViewModel : ViewModel() {
    data class RecordCalendarState(
        val dates: List<String> = emptyList(),
        val date: String = "",
        val selectedDate: String = "",
    )

    private val _state = MutableStateFlow(RecordCalendarState())
    val state: StateFlow<RecordCalendarState> = _state.asStateFlow()

    fun init(issueDates: List<String>) {
        /**
         * Replaces the whole state and selects the first date. With an empty list, selectedDate is
         * "" and getFormatDate receives "".
         */
        _state.value = RecordCalendarState(
            dates = issueDates,
            date = DateUtils.getFormatDate(issueDates.firstOrNull() ?: ""),
            selectedDate = issueDates.firstOrNull() ?: "",
        )
    }

    fun onCalendarDateClick(date: String) {
        // Clicks on dates not in dates are ignored. Before init the list is empty, so every click
        // is ignored.
        if (_state.value.dates.contains(date)) {
            _state.update {
                it.copy(
                    date = DateUtils.getFormatDate(date),
                    selectedDate = date
                )
            }
        }
    }
}
