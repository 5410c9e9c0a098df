/*
 * Gson models for badges, rankings, monthly scores and new challenges. The read models give every
 * field a default, so Kotlin gives them a no-argument constructor and fields the JSON leaves out
 * keep those defaults.
 */
package pj

data class Badge(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val achieved: Boolean = false,
    val date: Long = 0,
)

/**
 * The patron's place in the rankings: in the library (all time, this month), on the platform, and
 * the patron's points.
 */
data class Ranking(
    val centerAllTime: Position? = null,
    val centerMonth: Position? = null,
    val platformAllTime: Position? = null,
    val platformMonth: Position? = null,
    val points: Int = 0,
) {
    /**
     * Both position and total read 0 when the JSON leaves them out.
     */
    data class Position(val position: Int = 0, val total: Int = 0)
}

data class ScoreDetail(val month: String = "", val points: Int = 0, val actions: List<ScoreAction> = emptyList())

data class ScoreAction(val action: String = "", val points: Int = 0, val count: Int = 0)

/** The body of a new personal challenge. */
data class NewChallenge(
    val language: String,
    val type: String,
    val target: Int,
    val unit: String,
    val endDate: Long,
)
