/*
 * A challenge's unit decides its category: MINUTES means reading time, and every other unit counts
 * titles.
 */
package model

import challenges.ChallengeUnit

/** What an administrator's challenge asks for: titles checked out or reading time. */
enum class ChallengeCategory {
    CHECKOUT_TITLES_CHALLENGE, READING_TIME_CHALLENGE;

    companion object {
        fun fromUnit(unit: ChallengeUnit): ChallengeCategory =
            if (unit == ChallengeUnit.MINUTES) READING_TIME_CHALLENGE else CHECKOUT_TITLES_CHALLENGE
    }
}
