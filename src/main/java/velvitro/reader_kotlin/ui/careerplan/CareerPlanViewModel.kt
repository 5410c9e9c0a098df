/*
 * Holds the state of a career plan screen and the skill detail inside it, loading both through
 * use-case flows and exposing them as read-only StateFlows. getData combines the plan history with
 * the current plan and can then run getLastSelectedSkill to restore the stored skill.
 * getSkillDetail loads one skill, saves it as the last selected one and fills SkillState. User
 * actions save the tracked scroll position under the "scroll" key before emitting a
 * NavigationEvent, and onNavigationDone sets the event back to DoneEvent. Each loader cancels its
 * previous coroutine before starting a new one, so only the latest load writes state.
 */
package velvitro.reader_kotlin.ui.careerplan

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import careerplan.CareerPlan
import careerplan.CompletedCareerPlan
import careerplan.Level
import careerplan.SkillDetail
import configuration.CustomerType
import timber.log.Timber
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import loading.LoadingFlowBuilder
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import records.Record
import repository.ConfigurationRepository
import usecase.GetCareerPlanHistoryUseCase
import usecase.GetCurrentCareerPlanUseCase
import usecase.GetLastSelectedSkillUseCase
import usecase.GetSkillDetailUseCase
import usecase.SetLastSelectedSkillUseCase

class CareerPlanViewModel(
    private val state: SavedStateHandle,
    private val getCurrentCareerPlanUseCase: GetCurrentCareerPlanUseCase,
    private val getCareerPlanHistory: GetCareerPlanHistoryUseCase,
    private val getSkillDetailUseCase: GetSkillDetailUseCase,
    private val getLastSelectedSkillUseCase: GetLastSelectedSkillUseCase,
    private val setLastSelectedSkillUseCase: SetLastSelectedSkillUseCase,
    private val getConfiguration: ConfigurationRepository,
    uiDispatcher: CoroutineDispatcher
) : ScopedViewModel(uiDispatcher) {

    /**
     * selectedSkillIndex is written by getSkillDetail and getLastSelectedSkill, while customerType
     * and showPositions are refreshed from the configuration on every data emission.
     */
    data class CareerPlanState(
        val completedCareerPlans: List<CompletedCareerPlan> = emptyList(),
        val currentCareerPlan: CareerPlan? = null,
        val loading: Boolean = false,
        val errorMessage: String? = null,
        val error: Boolean = false,
        val selectedSkillIndex: Int = 0,
        val customerType: CustomerType = CustomerType.DEFAULT,
        val showPositions: Boolean = false
    )

    /**
     * skillDetail keeps only the levels that are not yet complete, whereas divisions counts all
     * loaded levels minus one.
     */
    data class SkillState(
        val skillDetail: SkillDetail? = null,
        val levelInProgress: String = "",
        val percentage: Int = 0,
        val divisions: Int = 0,
        val loading: Boolean = false,
        val errorMessage: String? = null,
        val error: Boolean = false,
        val index: Int = 0,
        val scrollToDetail: Boolean = false,
        val showDetail: Boolean = true,
        val isCompleted: Boolean = false
    )

    data class NavigationState(
        val navigation: NavigationEvent = NavigationEvent.DoneEvent
    )

    sealed class NavigationEvent {
        object DoneEvent : NavigationEvent()
        data class LevelEvent(
            val skillIndex: Int,
            val levelIndex: Int
        ) : NavigationEvent()

        data class OptionalRecordsEvent(val recordIds: String) : NavigationEvent()
        data class RecordEvent(val record: Record) : NavigationEvent()
    }

    private val _careerPlanState = MutableStateFlow(CareerPlanState())
    val careerPlanState = _careerPlanState.asStateFlow()
    private val _skillState = MutableStateFlow(SkillState())
    val skillState = _skillState.asStateFlow()

    /**
     * Writes to state["scroll"] elsewhere in this class show up in this flow, which is how a
     * restored scroll position reaches the UI.
     */
    val scrollState: StateFlow<Int> = state.getStateFlow("scroll", 0)

    private val _navigationState = MutableStateFlow(NavigationState())
    val navigationState = _navigationState.asStateFlow()

    /**
     * Updated on every scroll but saved to "scroll" only when navigating away, so a return can
     * restore it.
     */
    private var currentPosition = 0
    /**
     * Kept so that a new call can cancel the previous collection instead of running two at once.
     */
    private var dataJob: Job? = null
    private var lastSkillJob: Job? = null

    init {
        resetScroll()
        // No onDone is passed because getLastSelectedSkill is declared below this block and is not
        // yet initialized when init runs.
        getData(true)
    }

    fun resetScroll() {
        state[("scroll")] = 0
    }

    fun onStopCurrentPlanView() {
        resetScroll()
    }

    fun onEnterCurrentCareerPlanScreen() {
        // onDone runs after every emission, so the stored skill is matched against the plan that
        // was just written to state.
        getData(onDone = getLastSelectedSkill)
    }

    fun onRecordSelected(record: Record) {
        state["scroll"] = currentPosition
        _navigationState.value = NavigationState(NavigationEvent.RecordEvent(record))
    }

    fun onOpenOptionalResources() {
        state["scroll"] = currentPosition
        val records = _skillState.value.skillDetail?.records
        // Each id gets a trailing comma, so records with ids a and b produce "a,b,".
        var recordsIds = ""
        records?.forEach {
            recordsIds += it.id + ","
        }
        // No event is sent when skillDetail is null or has no records.
        if (recordsIds.isNotEmpty()) {
            _navigationState.value = NavigationState(NavigationEvent.OptionalRecordsEvent(recordsIds))
        }
    }

    fun onLevelSelected(level: Level) {
        state["scroll"] = currentPosition
        val skillId = _skillState.value.index
        // The index refers to the filtered list of incomplete levels held in skillDetail, and
        // indexOf gives -1 if the level is absent.
        val levelId = _skillState.value.skillDetail?.levels?.indexOf(level) ?: 0
        _navigationState.value = NavigationState(NavigationEvent.LevelEvent(skillId, levelId))
    }

    fun onEnterLessonList(index: Int) {
        getSkillDetail(index, false)
    }

    fun onNavigationDone() {
        _navigationState.value = NavigationState(NavigationEvent.DoneEvent)
    }

    /**
     * Only the flags are cleared, and errorMessage keeps its last value.
     */
    fun onErrorShown() {
        _skillState.update {
            it.copy(error = false)
        }
        _careerPlanState.update {
            it.copy(error = false)
        }
    }

    fun onSkillSelected(index: Int, scroll: Boolean = false) {
        if (scroll && _skillState.value.skillDetail != null) {
            // Detail already loaded: only clear the pending scroll request
            _skillState.update {
                it.copy(scrollToDetail = false)
            }
        } else {
            // Reached when no scroll is requested or no detail is loaded yet, which triggers a
            // full load.
            getSkillDetail(index, scroll)
        }
    }

    fun onScrollChanged(currentPosition: Int) {
        this.currentPosition = currentPosition
    }

    // region private functions
    private fun getData(showLoading: Boolean = false, onDone: (() -> Unit)? = null) {
        dataJob?.cancel()
        dataJob = viewModelScope.launch {
            // Each emitted value is split into a loading flag and the pair of completed plans and
            // current plan.
            LoadingFlowBuilder().build(
                combine(
                    getCareerPlanHistory.execute(),
                    getCurrentCareerPlanUseCase.execute()
                ) { completedCareerPlans, currentCareerPlan ->
                        Pair(completedCareerPlans, currentCareerPlan)
                    }
            ).catch { error ->
                _careerPlanState.update {
                    // catch only sees failures upstream of it, so an exception thrown inside the
                    // collect block below is not turned into error state.
                    it.copy(loading = false, errorMessage = error.message, error = true)
                }
            }.onStart {
                _careerPlanState.update { careerPlanState ->
                    careerPlanState.copy(loading = showLoading)
                }
            }.collect { (loading, result) ->
                val (completed, current) = result
                // The configuration is read again for each emission, and a null configuration
                // gives showPositions false.
                val configuration = getConfiguration.configuration()
                val customerType = CustomerType.fromKey(configuration?.customerInfo?.key)
                Timber.d("CareerPlanViewModel result completed: ${completed.isNotEmpty()} current: ${current != null}")
                _careerPlanState.update {
                    // With showLoading false, loading always ends up false; with showLoading true,
                    // it is true only when the emitted flag is false.
                    it.copy(
                        completedCareerPlans = completed,
                        currentCareerPlan = current,
                        loading = !loading && showLoading,
                        errorMessage = null,
                        error = false,
                        customerType = customerType,
                        showPositions = configuration?.showPositions ?: false
                    )
                }
                onDone?.invoke()
            }
        }
    }

    /**
     * Cancels any previous lookup, then maps each stored skill id to its position in the current
     * plan; an id with no match leaves state unchanged.
     */
    private val getLastSelectedSkill: () -> Unit = {
        lastSkillJob?.cancel()
        lastSkillJob = viewModelScope.launch {
            getLastSelectedSkillUseCase.execute().collect { skillId ->
                val skill = careerPlanState.value.currentCareerPlan?.skills?.firstOrNull {
                    it.id == skillId
                }
                skill?.let { skill ->
                    val index = careerPlanState.value.currentCareerPlan?.skills?.indexOf(skill)
                    // index can only be null when the plan is missing, which a found skill already
                    // rules out.
                    if (index != null) {
                        _careerPlanState.update {
                            it.copy(
                                selectedSkillIndex = index
                            )
                        }
                    }
                    _skillState.update {
                        it.copy(
                            percentage = skill.percentage
                        )
                    }
                }
            }
        }
    }

    private fun getSkillDetail(index: Int, scroll: Boolean) {
        val currentCareerPlan = _careerPlanState.value.currentCareerPlan
        currentCareerPlan?.let { plan ->
            job.cancel("")
            // The shared job is cancelled and replaced, so a quicker second selection stops the
            // first load from overwriting SkillState.
            job =
                viewModelScope.launch {
                    // index must be a valid position in plan.skills, because it is used directly
                    // for the lookups below.
                    LoadingFlowBuilder().build(getSkillDetailUseCase.execute(plan.skills[index].id))
                        .onStart {
                            _skillState.update {
                                // Before data arrives, a skill at 100 percent gets loading false,
                                // showDetail false and isCompleted true, while one at 60 percent
                                // gets loading and showDetail true. A failure replaces the whole
                                // SkillState with defaults plus the error.
                                it.copy(
                                    loading = plan.skills[index].percentage < 100,
                                    index = index,
                                    showDetail = plan.skills[index].percentage < 100,
                                    isCompleted = plan.skills[index].percentage >= 100
                                )
                            }
                        }.catch { error ->
                            _skillState.value = SkillState(
                                errorMessage = error.message,
                                error = true
                            )
                        }
                        .collect { (loading, skillDetail) ->
                            setLastSelectedSkillUseCase.execute(plan.skills[index].id).collect {}
                            // This runs after the skill id has been saved and that flow collected
                            // to completion; items are sorted by order in place, so the filtered
                            // copy keeps the sorted items.
                            skillDetail.levels.forEach {
                                it.items = it.items.sortedBy { item -> item.order }
                            }
                            // A level with 3 of 3 done is dropped, while one with 2 of 3 done is
                            // kept.
                            val levels = skillDetail.levels.filter { level ->
                                level.completedCount != level.totalCount
                            }
                            _skillState.update {
                                // With 4 loaded levels, one of them complete, skillDetail holds 3
                                // levels and divisions is 3. A 100 percent skill with records
                                // still gets showDetail true.
                                it.copy(
                                    skillDetail = skillDetail.copy(levels = levels),
                                    levelInProgress = plan.skills[index].currentLevel.name,
                                    percentage = plan.skills[index].percentage,
                                    divisions = skillDetail.levels.size - 1,
                                    loading = !loading,
                                    index = index,
                                    scrollToDetail = !scroll,
                                    showDetail = skillDetail.records.isNotEmpty() || plan.skills[index].percentage < 100,
                                    isCompleted = plan.skills[index].percentage >= 100
                                )
                            }
                        }
                }
        }
        // This runs at once, before the launched load, and even when there is no current plan.
        _careerPlanState.update {
            it.copy(
                selectedSkillIndex = index
            )
        }
    }
    // endregion
}
