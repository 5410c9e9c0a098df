/*
 * Plain data classes for challenge answers. Every property has a default, so each class can also
 * be built with no arguments, and absent values stay zero, empty, false or null. ActiveChallenges
 * is only a list type of ChallengeItem. PersonalChallenges pairs an optional daily goal with an
 * optional monthly goal.
 */
package zj

/** A challenge, the library's or the patron's own. */
data class ChallengeItem(
    val id: Int = 0,
    val title: String = "",
    val type: String = "",
    val unit: String = "",
    val target: Int = 0,
    val progress: Int = 0,
    val startDate: Long = 0,
    val endDate: Long = 0,
    val completed: Boolean = false,
    val personal: Boolean = false,
)

/** The active challenges: the response is a JSON array. */
class ActiveChallenges : ArrayList<ChallengeItem>()

/** A page of past challenges. */
data class ChallengeHistory(val challenges: List<ChallengeItem>? = null, val total: Int = 0)

data class DailyChallenge(val target: Int = 0, val progress: Int = 0, val date: Long = 0)

data class MonthlyChallenge(val target: Int = 0, val progress: Int = 0, val month: String = "")

data class PersonalChallenges(val daily: DailyChallenge? = null, val monthly: MonthlyChallenge? = null)
