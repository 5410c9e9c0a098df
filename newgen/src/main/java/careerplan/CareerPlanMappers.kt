/*
 * Turns yj's career plan, skill and level types into the app's models, rounding progress to whole
 * percentages and counting completed lessons.
 */
package careerplan

import records.Record
import kotlin.math.roundToInt

fun yj.CareerPlan.toCareerPlan() = CareerPlan(id, name, progress.roundToInt(), skills.map { it.toSkill() })

fun yj.CareerPlan.toCompletedCareerPlan() = CompletedCareerPlan(id, name, skills.map { it.toSkill() })

fun yj.Skill.toSkill(): Skill {
    val levels = levels.map { it.toLevel() }
    // level is an index into the levels. An index out of range, e.g. 3 with two levels, gives an
    // empty level with zero counts.
    return Skill(id, name, progress.roundToInt(), levels.getOrNull(level) ?: Level("", emptyList(), 0, 0))
}

fun yj.SkillLevel.toLevel() = Level(
    name = name,
    items = items.map { LevelItem(it.id, it.title, it.order, it.completed) },
    completedCount = items.count { it.completed },
    totalCount = items.size,
)

/** The optional records are known by id only. */
fun yj.Skill.toSkillDetail() = SkillDetail(
    id = id,
    name = name,
    levels = levels.map { it.toLevel() },
    records = recordIds.map { Record(it, "", "", "", "", "", "", "") },
)
