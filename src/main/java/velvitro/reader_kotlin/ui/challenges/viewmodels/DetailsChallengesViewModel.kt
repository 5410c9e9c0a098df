/*
 * Holds a challenge screen's state and its navigation requests as two read-only StateFlows. Each
 * of the three challenge actions launches a coroutine on the UI dispatcher, collects a use-case
 * flow and folds loading, result and error into challengeState through copies. Navigation methods
 * replace navigationState with a new event, and the UI calls onNavigationDone after handling one.
 * Because StateFlow skips a value equal to the current one, resetting to None is what lets the
 * same event, such as GoBack, be emitted again. The scope is opened in init and destroyed in
 * onCleared, so launches run only between the two.
 */
package velvitro.reader_kotlin.ui.challenges.viewmodels

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mappers.toDailyChallengeUI
import mappers.toMonthlyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.DailyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.MonthlyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.TitlesChallengeUI
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import usecases.AddDailyChallengeUseCase
import usecases.AddMonthChallengeUseCase
import usecases.DeletePersonalChallengeUseCase

class DetailsChallengesViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val deletePersonalChallenge: DeletePersonalChallengeUseCase,
    private val addMonthChallengeUseCase: AddMonthChallengeUseCase,
    private val addDailyChallengeUseCase: AddDailyChallengeUseCase
) : ScopedViewModel(uiDispatcher) {

    /**
     * All writes go through update with copy, so each action changes only its own fields and keeps
     * the rest of the state.
     */
    private val _challengeState = MutableStateFlow(ChallengeStage())
    val challengeState = _challengeState.asStateFlow()

    private val _navigationState = MutableStateFlow(
        NavigationState()
    )
    val navigationState = _navigationState.asStateFlow()

    /**
     * initScope runs at construction so that the launch calls in the action methods have a scope
     * to run in.
     */
    init {
        initScope()
    }

    /**
     * The loaded daily challenge replaces dailyChallenges and clears error. An upstream failure
     * sets error but keeps previously loaded challenges. The catch covers only the use-case flow,
     * not the collect block.
     */
    fun addPersonalDailyChallenge(userId: Int, save: Boolean = false) {
        launch(uiDispatcher) {
            addDailyChallengeUseCase.execute(userId, save)
                .onStart {
                    _challengeState.update { state ->
                        state.copy(loading = true)
                    }
                }
                .catch {
                    _challengeState.update { state ->
                        state.copy(loading = false, error = true)
                    }
                }
                .collect { daily ->
                    _challengeState.update { state ->
                        state.copy(
                            loading = false,
                            dailyChallenges = daily.toDailyChallengeUI(),
                            error = false
                        )
                    }
                }
        }
    }

    /**
     * Same sequence as the daily action, but only monthlyChallenges is written and dailyChallenges
     * stays as it was.
     */
    fun addPersonalMonthChallenge(userId: Int, save: Boolean = false) {
        launch(uiDispatcher) {
            addMonthChallengeUseCase.execute(userId, save)
                .onStart {
                    _challengeState.update { state ->
                        state.copy(loading = true)
                    }
                }
                .catch {
                    _challengeState.update { state ->
                        state.copy(loading = false, error = true)
                    }
                }
                .collect { monthly ->
                    _challengeState.update { state ->
                        state.copy(
                            loading = false,
                            monthlyChallenges = monthly.toMonthlyChallengeUI(),
                            error = false
                        )
                    }
                }
        }
    }

    /**
     * Unlike the add actions, the result is a success flag, not data.
     */
    fun removePersonalChallenge(save: Boolean) {
        launch(uiDispatcher) {
            deletePersonalChallenge.execute(save)
                .onStart {
                    _challengeState.update { state ->
                        state.copy(loading = true)
                    }
                }
                .catch {
                    _challengeState.update { state ->
                        state.copy(loading = false, error = true)
                    }
                }
                .collect { isOk ->
                    // On success the challenges are cleared and the screen goes back
                    _challengeState.update { state ->
                        state.copy(
                            loading = false,
                            dailyChallenges = if (isOk) null else state.dailyChallenges,
                            monthlyChallenges = if (isOk) null else state.monthlyChallenges,
                            error = isOk.not()
                        )
                    }
                    // A false result sets error, keeps both challenge lists and leaves navigation
                    // unchanged.
                    if (isOk) _navigationState.value = NavigationState(
                        NavigationEvent.GoBack
                    )
                }
        }
    }

    fun onNavigationDone() {
        _navigationState.value = NavigationState(
            NavigationEvent.None
        )
    }

    fun onNavigationRecord(recordId: String) {
        _navigationState.value =
            NavigationState(NavigationEvent.RecordInfo(recordId))
    }

    /**
     * The record ids are joined with commas and no spaces, so titles with ids a and b become "a,b"
     * in one SearchResultContents event.
     */
    fun onNavigationToRecords(recordIds: List<TitlesChallengeUI>) {
        _navigationState.value = NavigationState(
            NavigationEvent.SearchResultContents(
                recordIds.joinToString(",") {
                    it.recordId
                }
            )
        )
    }

    /**
     * loading and error are separate flags: onStart sets loading without clearing an earlier
     * error, so a failed screen stays marked failed until a result arrives.
     */
    data class ChallengeStage(
        val loading: Boolean = false,
        val dailyChallenges: DailyChallengeUI? = null,
        val monthlyChallenges: MonthlyChallengeUI? = null,
        val error: Boolean = false,
        val isRemove: Boolean = false
    )

    data class NavigationState(
        val navigation: NavigationEvent = NavigationEvent.None
    )

    /**
     * RecordInfo and SearchResultContents carry the ids the next screen needs, while GoBack and
     * None carry nothing.
     */
    sealed class NavigationEvent {
        data class RecordInfo(val recordId: String) : NavigationEvent()
        data object GoBack : NavigationEvent()
        data class SearchResultContents(val recordsIds: String) :
            NavigationEvent()

        data object None : NavigationEvent()
    }

    /**
     * destroyScope is called before super.onCleared so the coroutines started by the actions are
     * torn down along with the ViewModel.
     */
    override fun onCleared() {
        destroyScope()
        super.onCleared()
    }

}
