/*
 * Shows one record's feed as a paged list next to its title and description, all held in one state
 * flow that the screen observes. init stores the title and description, then starts a pager for
 * the given record id. The pager's pages are written into the state as they arrive, and a failure
 * in the paging flow is stored as the state's error.
 */
package velvitro.reader_kotlin.ui.record

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import model.RSSItem
import repository.RSSRepository

class RSSListViewModel(private val repository: RSSRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(RSSListUiState())
    val uiState: StateFlow<RSSListUiState> = _uiState.asStateFlow()

    data class RSSListUiState(
        val items: PagingData<RSSItem> = PagingData.empty(),
        val title: String = "",
        val description: String = "",
        val error: Throwable? = null
    )

    private fun getRSSItems(recordId: String) {
        // Pages hold 20 items. The factory lambda builds a new RSSPagingSource for the same record
        // id whenever paging needs a fresh source.
        val newPager = Pager(
            config = PagingConfig(pageSize = 20),
            pagingSourceFactory = {RSSPagingSource(repository, recordId)}
        )

        viewModelScope.launch {
            newPager.flow
                .cachedIn(viewModelScope)
                .catch { catchException ->
                    _uiState.update {
                        it.copy(error = catchException)
                    }
                }
                .collectLatest { rssItemsPage ->
                    _uiState.update {
                        it.copy(items = rssItemsPage)
                    }
                }
        }
    }

    /**
     * Title and description are set before paging starts, so they show even if loading fails. Each
     * call launches another collection.
     */
    fun init(recordId: String, title: String, description: String) {
        _uiState.update {
            it.copy(title = title, description = description)
        }
        getRSSItems(recordId)
    }
}
