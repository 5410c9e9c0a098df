/*
 * Declares GETs for career plans: the current plan, the plan history, and one skill's details by
 * skillId. Unlike most services here, none of them takes a patron id.
 */
package velvitro.reader.data.services

import retrofit2.http.GET
import retrofit2.http.Path
import yj.CareerPlan
import yj.CareerPlanHistory
import yj.Skill

interface CareerPlanService {

    @GET("/opac/api/v2/career-plans/current")
    suspend fun getCurrentCareerPlan(): CareerPlan

    @GET("/opac/api/v2/career-plans/history")
    suspend fun getCareerPlanHistory(): CareerPlanHistory

    @GET("/opac/api/v2/career-plans/skills/{skillId}")
    suspend fun getSkillDetail(@Path("skillId") skillId: String): Skill

}
