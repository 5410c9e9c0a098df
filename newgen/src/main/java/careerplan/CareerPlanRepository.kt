/*
 * Each call fetches from careerPlanService on RetrofitDb and maps the answer with the careerplan
 * mappers. The id of the last opened skill lives in a private shared-preferences file.
 */
package careerplan

import android.content.Context
import network.RetrofitDb

/**
 * The career plan calls (CareerPlanService, through RetrofitDb) and the skill last opened, kept on
 * the device.
 */
class CareerPlanRepository(private val retrofitDb: RetrofitDb, context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The current plan, or null when the patron has none (the server answers a plan without id). */
    suspend fun currentCareerPlan(): CareerPlan? =
        retrofitDb.careerPlanService().getCurrentCareerPlan().takeIf { it.id.isNotEmpty() }?.toCareerPlan()

    /**
     * Suspends until the history arrives; a failure of the call propagates to the caller.
     */
    suspend fun careerPlanHistory(): List<CompletedCareerPlan> =
        retrofitDb.careerPlanService().getCareerPlanHistory().plans.map { it.toCompletedCareerPlan() }

    suspend fun skillDetail(skillId: String): SkillDetail =
        retrofitDb.careerPlanService().getSkillDetail(skillId).toSkillDetail()

    /**
     * Null until setLastSelectedSkill has stored an id.
     */
    fun lastSelectedSkill(): String? = prefs.getString(LAST_SKILL, null)

    /**
     * apply() saves in the background, but prefs returns the new value at once.
     */
    fun setLastSelectedSkill(skillId: String) = prefs.edit().putString(LAST_SKILL, skillId).apply()

    private companion object {
        const val FILE = "career_plan"
        const val LAST_SKILL = "last_selected_skill"
    }
}
