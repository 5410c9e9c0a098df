/*
 * Holds the state of a rating and review form and submits it. Each edit to rating, text or the
 * acceptance check recomputes saveEnabled in the same update. onSave marks loading, launches in
 * viewModelScope and passes the current rating and review to the use case. It then either flags an
 * error, which onErrorShown resets, or emits true on addReviewFinished.
 */
package velvitro.reader_kotlin.ui.record

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import usecases.AddRatingAndReviewUseCase

class AddReviewViewModel(
    private val addRatingAndReviewUseCase: AddRatingAndReviewUseCase
) : ViewModel() {

    private val _addReviewState = MutableStateFlow(AddReviewState())
    val addReviewState = _addReviewState.asStateFlow()
    private val _addReviewFinished = MutableSharedFlow<Boolean>()
    val addReviewFinished = _addReviewFinished.asSharedFlow()

    /**
     * Saving needs a rating or text, plus acceptance; for example, rating 4 with checkAccept false
     * gives false, and checking it then gives true.
     */
    private fun checkSaveEnabled(state: AddReviewState): Boolean {
        return (state.rating != 0 || state.review.isNotEmpty()) && state.checkAccept
    }

    fun onCheckChanged(value: Boolean){
        // Computing saveEnabled on the updated copy inside update keeps it consistent with the
        // field just changed.
        _addReviewState.update { state -> state.copy(checkAccept = value)
            .let { it.copy(saveEnabled = checkSaveEnabled(it)) }
        }
    }

    fun onErrorShown(){
        _addReviewState.update { it.copy(error = false) }
    }

    fun onRatingSet(rating: Int){
        _addReviewState.update { state -> state.copy(rating = rating)
            .let { it.copy(saveEnabled = checkSaveEnabled(it)) }
        }
    }

    /**
     * isbn is sent as callnumber. saveEnabled is not checked here, and rating and review are read
     * from state when the use case is invoked.
     */
    fun onSave(recordId: String, isbn: String){
        _addReviewState.update { it.copy(loading = true) }
        viewModelScope.launch {
            addRatingAndReviewUseCase.invoke(
                id = recordId,
                rating = addReviewState.value.rating,
                callnumber = isbn,
                review = addReviewState.value.review
            ).catch {
                _addReviewState.update { it.copy(loading = false, error = true) }
            }.collect {
                _addReviewState.update { it.copy(loading = false) }
                // A SharedFlow with default settings has no replay, so this signal is lost if
                // nothing is collecting it at that moment; true is emitted for each value the use
                // case's flow produces.
                _addReviewFinished.emit(true)
            }
        }
    }

    fun onTextSet(text: String){
        _addReviewState.update { state -> state.copy(review = text)
            .let { it.copy(saveEnabled = checkSaveEnabled(it)) }
        }
    }

    data class AddReviewState(
        val rating: Int = 0,
        val review: String = "",
        val checkAccept: Boolean = false,
        val saveEnabled: Boolean = false,
        val loading: Boolean = false,
        val error: Boolean = false
    )
}
