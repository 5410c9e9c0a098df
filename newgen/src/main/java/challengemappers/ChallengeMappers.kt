/*
 * Converts challenge items, typed or untyped, into Challenge.
 */
package challengemappers

import challenges.Challenge
import challenges.ChallengeType
import challenges.ChallengeUnit
import com.google.gson.Gson
import zj.ChallengeItem

/** Types and units the app does not know become NONE and MINUTES. */
fun ChallengeItem.toChallenge() = Challenge(
    id = id,
    title = title,
    type = ChallengeType.values().firstOrNull { it.name == type } ?: ChallengeType.NONE,
    unit = ChallengeUnit.values().firstOrNull { it.name == unit } ?: ChallengeUnit.MINUTES,
    target = target,
    progress = progress,
    startDate = startDate,
    endDate = endDate,
    completed = completed,
    personal = personal,
)

/** A challenge the service returned untyped (the converter's JSON tree), read as a challenge. */
fun Any.toChallenge(): Challenge {
    // Passing the value through a JSON tree lets Gson read a loosely typed value, such as a map of
    // fields, as a ChallengeItem before the typed mapping runs.
    val gson = Gson()
    return gson.fromJson(gson.toJsonTree(this), ChallengeItem::class.java).toChallenge()
}
