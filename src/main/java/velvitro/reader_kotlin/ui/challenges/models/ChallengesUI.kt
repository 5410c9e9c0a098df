package velvitro.reader_kotlin.ui.challenges.models

import model.ChallengeCategory

/** A title attached to a challenge. */
data class TitlesChallengeUI(
    val recordId: String,
    val title: String = ""
)

/** One past day of a daily challenge: the minutes read that day. */
data class PastDayUI(
    val date: Long,
    val consumed: Int
)

/** The user's own daily goal: minutes a day. */
data class DailyChallengeUI(
    val id: Int,
    val goal: Int,
    val consumed: Int,
    val date: Long,
    val pastDays: List<PastDayUI> = emptyList()
)

/** The user's own monthly goal: titles a month. */
data class MonthlyChallengeUI(
    val id: Int,
    val goal: Int,
    val completed: Int,
    val date: Long,
    val titles: List<TitlesChallengeUI> = emptyList()
)

/** A challenge set by the library's administrator, for everyone or assigned to the user. */
data class AdminChallengesUI(
    val id: Int,
    val title: String,
    val type: ChallengeCategory,
    val goal: Int,
    val completed: Int,
    val date: Long,
    val expiration: Long,
    val records: List<TitlesChallengeUI> = emptyList()
)

/** A title as the records row shows it. */
data class RecordModelUI(
    val recordId: String,
    val title: String
)

/** A tapped challenge card; id is the card's challenge type id (model.ChallengeType.fromTypeId). */
data class ChallengeActionData(val id: Int)
