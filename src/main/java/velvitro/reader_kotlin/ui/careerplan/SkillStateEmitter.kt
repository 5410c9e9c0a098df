package velvitro.reader_kotlin.ui.careerplan

import adapters.LessonAdapter

import kotlinx.coroutines.flow.FlowCollector

// Forwards every emitted skill state to the fragment
internal class SkillStateEmitter(
    private val fragment: CareerPlanLessonListFragment,
    private val adapter: LessonAdapter
) :
    FlowCollector<CareerPlanViewModel.SkillState> {
    /**
     * Called on the collecting coroutine, so rendering happens in the view's lifecycleScope.
     */
    override suspend fun emit(value: CareerPlanViewModel.SkillState) {
        fragment.renderSkillState(value, this@SkillStateEmitter.adapter)
    }
}
