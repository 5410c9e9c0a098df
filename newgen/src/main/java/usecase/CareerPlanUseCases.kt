/*
 * Wraps each CareerPlanRepository call in a cold flow that emits its result once. The repository
 * call runs on every collection, in the collector's context.
 */
package usecase

import careerplan.CareerPlan
import careerplan.CareerPlanRepository
import careerplan.CompletedCareerPlan
import careerplan.SkillDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GetCurrentCareerPlanUseCase(private val repository: CareerPlanRepository) {
    /**
     * Emits null when the repository has no current plan.
     */
    fun execute(): Flow<CareerPlan?> = flow { emit(repository.currentCareerPlan()) }
}

class GetCareerPlanHistoryUseCase(private val repository: CareerPlanRepository) {
    fun execute(): Flow<List<CompletedCareerPlan>> = flow { emit(repository.careerPlanHistory()) }
}

class GetSkillDetailUseCase(private val repository: CareerPlanRepository) {
    fun execute(skillId: String): Flow<SkillDetail> = flow { emit(repository.skillDetail(skillId)) }
}

/** The id of the skill opened last, or null when none was. */
class GetLastSelectedSkillUseCase(private val repository: CareerPlanRepository) {
    fun execute(): Flow<String?> = flow { emit(repository.lastSelectedSkill()) }
}

class SetLastSelectedSkillUseCase(private val repository: CareerPlanRepository) {
    /**
     * Emits after the repository has stored the id, so a collector can chain the next step on that
     * emission.
     */
    fun execute(skillId: String): Flow<Unit> = flow { emit(repository.setLastSelectedSkill(skillId)) }
}
