/*
 * Defines a challenge, its type with a lookup by ordinal, and its counting unit.
 */
package challenges

/**
 * fromTypeId indexes these entries by position, so 2 gives ADMIN_ASSIGNED and 7 gives NONE;
 * reordering them changes what each id means.
 */
enum class ChallengeType {
    DAILY, MONTH, ADMIN_ASSIGNED, ADMIN_GLOBAL, NONE;

    companion object {
        /** The type whose ordinal is passed between screens as the challenge card's type id; NONE for any other value. */
        fun fromTypeId(id: Int): ChallengeType = entries.getOrElse(id) { NONE }
    }
}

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
