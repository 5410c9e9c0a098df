package careerplan

import records.Record

/** The patron's current career plan and its skills. */
data class CareerPlan(
    val id: String,
    val name: String,
    val percentage: Int,
    val skills: List<Skill>,
)

/** A career plan the patron has finished. */
data class CompletedCareerPlan(
    val id: String,
    val name: String,
    val skills: List<Skill>,
)

/** A skill of a plan: how far it is done (percent) and the level in progress. */
data class Skill(
    val id: String,
    val name: String,
    val percentage: Int,
    val currentLevel: Level,
)

/** A level of a skill: its lessons and how many of them are done. */
data class Level(
    val name: String,
    var items: List<LevelItem>,
    val completedCount: Int,
    val totalCount: Int,
)

/** A lesson: the content (record id) it opens, its title and its place in the level. */
data class LevelItem(
    val id: String,
    val title: String,
    val order: Int,
    val completed: Boolean,
)

/** A skill's levels and the optional records offered with it. */
data class SkillDetail(
    val id: String,
    val name: String,
    val levels: List<Level>,
    val records: List<Record>,
)
