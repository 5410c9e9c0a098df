/*
 * Builds the challenges screen state once, at construction, by combining the active challenges,
 * ranking and badge flows into a single ChallengeUiState. The state starts as LOADING with
 * isLoading true, and each combined emission replaces it whole as SUCCESS.
 */
package velvitro.reader_kotlin.ui.challenges.viewmodels

import androidx.lifecycle.viewModelScope
import challenges.Challenge
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import ranking.Badge
import ranking.RankingValue
import usecases.GetActiveChallengesUseCase
import usecases.GetBadgesUseCase
import usecases.GetRankingUseCase
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel

/** The challenges screen: the patron's active challenges with their ranking, and the badges earned (the history page). */
class ChallengesMainViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val getActiveChallenges: GetActiveChallengesUseCase,
    private val getRanking: GetRankingUseCase,
    private val getBadges: GetBadgesUseCase
) : ScopedViewModel(uiDispatcher) {

    /**
     * LOADING only ever appears as the initial value; loads replace it with SUCCESS or ERROR.
     */
    enum class ResourceState { LOADING, SUCCESS, ERROR }

    data class ChallengeUiState(
        val isLoading: Boolean = true,
        val challenges: List<Challenge> = emptyList(),
        /** The patron's place in each ranking (ranking name to value). */
        val challengesInfo: Map<String, RankingValue?> = emptyMap(),
        val resourceState: ResourceState = ResourceState.LOADING,
        /** Whether the device was online when the challenges were asked for. */
        val connectionState: Boolean = true,
        val opalBadges: List<Badge>? = null
    )

    private val _challengeState = MutableStateFlow(ChallengeUiState())
    val challengeState: StateFlow<ChallengeUiState> = _challengeState.asStateFlow()

    init {
        loadChallenges()
    }

    private fun loadChallenges() {
        // Connectivity is read once before launching, so every state from this load, success or
        // error, carries the same online flag.
        val online = isConnectionAvailable()
        viewModelScope.launch {
            // combine emits only after all three flows have emitted once, then again whenever any
            // of them emits. catch turns a failure into one ERROR state with empty lists and null
            // badges, after which collection ends.
            combine(getActiveChallenges.execute(), getRanking.execute(), getBadges.execute()) { challenges, ranking, badges ->
                ChallengeUiState(false, challenges, ranking, ResourceState.SUCCESS, online, badges)
            }
                .catch { emit(ChallengeUiState(isLoading = false, resourceState = ResourceState.ERROR, connectionState = online)) }
                .collect { _challengeState.value = it }
        }
    }
}
