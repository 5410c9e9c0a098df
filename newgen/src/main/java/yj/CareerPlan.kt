/*
 * Plain data models of career plans, their skills and their lessons. Every field has a default, so
 * partial data builds without error.
 */
package yj

/** A skill of a career plan; `progress` is the percentage done (0–100), `level` the index of the level in progress. */
data class Skill(
    val id: String = "",
    val name: String = "",
    val level: Int = 0,
    val progress: Float = 0f,
    val recordIds: List<String> = emptyList(),
    val levels: List<SkillLevel> = emptyList(),
)

/** One level of a skill with its lessons (the skill detail call fills these). */
data class SkillLevel(
    val name: String = "",
    val items: List<SkillLevelItem> = emptyList(),
)

/** A lesson of a level: the content it opens and its place in the level. */
data class SkillLevelItem(
    val id: String = "",
    val title: String = "",
    val order: Int = 0,
    val completed: Boolean = false,
)

/**
 * A plan and the skills it is made of. Its progress is a separate value and is not computed from
 * the skills here.
 */
data class CareerPlan(
    val id: String = "",
    val name: String = "",
    val progress: Float = 0f,
    val skills: List<Skill> = emptyList(),
)

/**
 * A list of plans, empty by default.
 */
data class CareerPlanHistory(val plans: List<CareerPlan> = emptyList())
