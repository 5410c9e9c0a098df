/*
 * Plain data for the patron's standing: places in rankings, badges with their earned flag and
 * date, and monthly scores broken down by action.
 */
package ranking

/** The patron's place in one ranking. */
data class RankingValue(val position: Int, val total: Int, val points: Int)

data class Badge(
    val id: String,
    val name: String,
    val description: String,
    val imageUrl: String,
    val achieved: Boolean,
    val date: Long,
)

/** A month's points and the actions that earned them (action to points). */
data class ScoreDetails(val month: String, val points: Int, val actions: Map<String, Int>)
