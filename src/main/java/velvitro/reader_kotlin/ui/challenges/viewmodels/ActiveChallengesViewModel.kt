/*
 * Loads the active challenges into one ChallengeState flow and publishes navigation through a
 * second flow that the screen resets with onNavigationDone. Loading starts in init, and the list
 * is reduced to at most one challenge per kind: daily, monthly, global admin and assigned admin.
 * Adding a goal reloads everything, while deleting clears the matching slot in place and then
 * navigates Back. Any flow failure ends loading and sets error.
 */
package velvitro.reader_kotlin.ui.challenges.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import challenges.Challenge
import challenges.ChallengeType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mappers.toAdminChallengesUI
import mappers.toDailyChallengeUI
import mappers.toMonthlyChallengeUI
import usecases.AddPersonalChallengeUseCase
import usecases.DeletePersonalChallengeUseCase
import usecases.GetActiveChallengesUseCase
import velvitro.reader_kotlin.ui.challenges.models.AdminChallengesUI
import velvitro.reader_kotlin.ui.challenges.models.DailyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.MonthlyChallengeUI
import velvitro.reader_kotlin.ui.challenges.models.TitlesChallengeUI

/** The patron's active challenges, shared by the challenge screens of one activity. */
class ActiveChallengesViewModel(
    private val getActiveChallenges: GetActiveChallengesUseCase,
    private val addPersonalChallenge: AddPersonalChallengeUseCase,
    private val deletePersonalChallenge: DeletePersonalChallengeUseCase
) : ViewModel() {

    data class ChallengeState(
        val isLoading: Boolean = false,
        val daily: DailyChallengeUI? = null,
        val monthly: MonthlyChallengeUI? = null,
        val adminGlobal: AdminChallengesUI? = null,
        val adminAssigned: AdminChallengesUI? = null,
        val error: Boolean = false
    )

    /**
     * Wraps the event so that setting the same event again is still a new value of the flow.
     */
    data class NavigationState(val event: NavigationEvent = NavigationEvent.None)

    sealed class NavigationEvent {
        /** records: the record ids, comma separated. */
        data class Records(val records: String) : NavigationEvent()
        data object Search : NavigationEvent()
        data class Challenge(val challenge: String) : NavigationEvent()
        data object Back : NavigationEvent()
        data object None : NavigationEvent()
    }

    private val _challengeState = MutableStateFlow(ChallengeState())
    val challengeState = _challengeState.asStateFlow()

    private val _navigationState = MutableStateFlow(NavigationState())
    val navigationState = _navigationState.asStateFlow()

    init {
        loadChallenges()
    }

    private fun loadChallenges() {
        viewModelScope.launch {
            // On success the whole state is replaced by toState, whose defaults clear isLoading
            // and any earlier error.
            getActiveChallenges.execute()
                .onStart { _challengeState.update { it.copy(isLoading = true) } }
                .catch { _challengeState.update { it.copy(isLoading = false, error = true) } }
                .collect { challenges -> _challengeState.value = challenges.toState() }
        }
    }

    /**
     * Takes the first challenge of each type; e.g. two DAILY entries keep only the first, and a
     * list with no MONTH entry leaves monthly null.
     */
    private fun List<Challenge>.toState() = ChallengeState(
        daily = firstOrNull { it.type == ChallengeType.DAILY }?.toDailyChallengeUI(),
        monthly = firstOrNull { it.type == ChallengeType.MONTH }?.toMonthlyChallengeUI(),
        adminGlobal = firstOrNull { it.type == ChallengeType.ADMIN_GLOBAL }?.toAdminChallengesUI(),
        adminAssigned = firstOrNull { it.type == ChallengeType.ADMIN_ASSIGNED }?.toAdminChallengesUI()
    )

    /** Sets a new goal for the patron's own daily or monthly challenge and reloads the challenges. */
    fun onGoalSelected(isDaily: Boolean, goal: Int) {
        viewModelScope.launch {
            // Each emission of the add flow starts a full reload. The reload, not the add, clears
            // isLoading when its state replaces the current one.
            addPersonalChallenge.execute(isDaily, goal)
                .onStart { _challengeState.update { it.copy(isLoading = true) } }
                .catch { _challengeState.update { it.copy(isLoading = false, error = true) } }
                .collect { loadChallenges() }
        }
    }

    /** Deletes the patron's own daily (isDaily) or monthly challenge; on success the screen goes back. */
    fun removePersonalChallenge(isDaily: Boolean) {
        viewModelScope.launch {
            deletePersonalChallenge.execute(isDaily)
                .onStart { _challengeState.update { it.copy(isLoading = true) } }
                .catch { _challengeState.update { it.copy(isLoading = false, error = true) } }
                .collect { isOk ->
                    _challengeState.update {
                        // Example: a successful daily delete nulls daily and keeps monthly; isOk
                        // false keeps both and sets error.
                        it.copy(
                            isLoading = false,
                            daily = if (isOk && isDaily) null else it.daily,
                            monthly = if (isOk && !isDaily) null else it.monthly,
                            error = !isOk
                        )
                    }
                    // Only a successful delete navigates back.
                    if (isOk) _navigationState.value = NavigationState(NavigationEvent.Back)
                }
        }
    }

    fun onNavigationRecord(recordId: String) {
        // A single id goes through the same Records event as a list, with no comma.
        _navigationState.value = NavigationState(NavigationEvent.Records(recordId))
    }

    fun onNavigationToRecords(records: List<TitlesChallengeUI>) {
        // Example: ids "a" and "b" become "a,b"; an empty list gives an empty string.
        _navigationState.value = NavigationState(NavigationEvent.Records(records.joinToString(",") { it.recordId }))
    }

    fun sendRequestSearch() {
        _navigationState.value = NavigationState(NavigationEvent.Search)
    }

    fun onNavigationDone() {
        // Back to None so the StateFlow does not hand the last event to a new collector.
        _navigationState.value = NavigationState(NavigationEvent.None)
    }
}
