/*
 * Serves the holds screen with two flows. holdsFlow pages the holds from GetHoldsUseCase. uiState
 * carries loading, empty, message, connection-error and cancelled flags. Cancelling a hold runs
 * its use case, sets the cancelled flag and bumps reload, which makes holdsFlow start a new pager
 * so the list loads again. Checking out a hold sets onNavigateToBookshelf, which the screen clears
 * through resetNavigation after navigating. Failures go through onFailure. An IOException sets the
 * connection-error flag, and any other error shows the generic error message. The screen clears
 * the one-time flags with initUiState after showing them.
 */
package velvitro.reader_kotlin.ui.holds.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import es.velvitro.odiloapp.R
import holdusecases.CheckoutHoldUseCase
import holdusecases.GetHoldsUseCase
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import library.Hold
import loanusecases.CancelHoldUseCase
import java.io.IOException

/**
 * The holds screen: the patron's holds as pages, cancelling a hold (the list loads again after it)
 * and checking out an available one (then the screen goes to the bookshelf).
 */
class HoldsViewModel(
    private val getHoldsUseCase: GetHoldsUseCase,
    private val cancelHoldUseCase: CancelHoldUseCase,
    private val checkoutHoldUseCase: CheckoutHoldUseCase,
) : ViewModel() {

    /**
     * isEmpty mirrors the screen's empty layout. messageResId, isConnectionError and
     * isHoldCancelled stay set until initUiState or onItemClicked clears them.
     */
    data class HoldsUiState(
        val isLoading: Boolean = false,
        val isEmpty: Boolean = false,
        val messageResId: Int? = null,
        val isConnectionError: Boolean = false,
        val isHoldCancelled: Boolean = false,
    )

    private val _uiState = MutableStateFlow(HoldsUiState())
    val uiState: StateFlow<HoldsUiState> = _uiState.asStateFlow()

    /**
     * Only its changes matter: each new value makes flatMapLatest drop the current pager and build
     * a fresh one from page one.
     */
    private val reload = MutableStateFlow(0)

    @OptIn(ExperimentalCoroutinesApi::class)
    val holdsFlow: Flow<PagingData<Hold>> = reload.flatMapLatest {
        Pager(PagingConfig(pageSize = PAGE_SIZE)) { getHoldsUseCase() }.flow
    }.cachedIn(viewModelScope)

    private val _onNavigateToBookshelf = MutableStateFlow(false)
    /**
     * Stays true until resetNavigation, so a screen that collects again sees the request again.
     */
    val onNavigateToBookshelf: StateFlow<Boolean> = _onNavigateToBookshelf.asStateFlow()

    /** The screen leaves for a record's detail: a cancelled-hold notice not shown yet is dropped. */
    fun onItemClicked() {
        _uiState.update { it.copy(isHoldCancelled = false) }
    }

    fun notifyCancelHold(hold: Hold) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // The catch handles an error from the use case; collect handles each value it emits.
            cancelHoldUseCase(hold.id)
                .catch { onFailure(it) }
                .collect {
                    _uiState.update { it.copy(isLoading = false, isHoldCancelled = true) }
                    // Incrementing changes the value, for example from 0 to 1, which triggers a
                    // new pager.
                    reload.value++
                }
        }
    }

    fun checkoutLoan(hold: Hold) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            checkoutHoldUseCase(hold)
                .catch { onFailure(it) }
                .collect {
                    _uiState.update { it.copy(isLoading = false) }
                    // Set only after the checkout flow emits; an error goes to onFailure instead.
                    _onNavigateToBookshelf.value = true
                }
        }
    }

    fun recycleRefreshStateChanged(recycleRefreshVisible: Boolean, emptyLayoutVisible: Boolean) {
        // The screen reports its refresh indicator and empty layout here, so uiState follows what
        // is visible.
        _uiState.update { it.copy(isLoading = recycleRefreshVisible, isEmpty = emptyLayoutVisible) }
    }

    fun onError() {
        // Also stops the loading indicator, so a failed action does not leave the spinner showing.
        _uiState.update { it.copy(isLoading = false, messageResId = R.string.REUSABLE_KEY_GENERIC_ERROR) }
    }

    /** Clears the one-time parts of the state (message, connection error, cancelled hold). */
    fun initUiState() {
        _uiState.update { it.copy(messageResId = null, isConnectionError = false, isHoldCancelled = false) }
    }

    fun resetNavigation() {
        _onNavigateToBookshelf.value = false
    }

    private fun onFailure(error: Throwable) {
        // IOException is treated as a connection problem; every other throwable shows the generic
        // error.
        if (error is IOException) _uiState.update { it.copy(isLoading = false, isConnectionError = true) }
        else onError()
    }

    private companion object {
        /**
         * Number of holds requested per page.
         */
        const val PAGE_SIZE = 20
    }
}
