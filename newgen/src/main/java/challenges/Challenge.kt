package challenges

enum class ChallengeType { DAILY, MONTH, ADMIN_ASSIGNED, ADMIN_GLOBAL, NONE }

/** What a challenge counts: reading time or titles checked out. */
enum class ChallengeUnit { MINUTES, TITLES }

data class Challenge(
    val id: Int,
    val title: String,
    val type: ChallengeType,
    val unit: ChallengeUnit,
    val target: Int,
    val progress: Int,
    val startDate: Long,
    val endDate: Long,
    val completed: Boolean,
    val personal: Boolean,
)
