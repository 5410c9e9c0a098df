/*
 * Plain data models of usage statistics. Every field defaults to zero or empty, so an instance
 * built with no arguments means no data.
 */
package vj

/** The patron's reading statistics. */
data class EbookStats(
    val totalTime: Long = 0,
    val books: Int = 0,
    val pages: Int = 0,
    val sessions: Int = 0,
)

/** The patron's statistics for one medium (video, SCORM course, audio). */
data class StatsSummary(
    val totalTime: Long = 0,
    val resources: Int = 0,
    val sessions: Int = 0,
)

/**
 * One recorded span of use of a resource: its start, its end and the position reached.
 */
data class StatsEvent(
    val resourceId: String = "",
    val start: Long = 0,
    val end: Long = 0,
    val position: Long = 0,
)

/** Listening or viewing events recorded while offline. */
data class AudioStatsOffline(val events: List<StatsEvent> = emptyList())

/** Reading events recorded while offline. */
data class EbookStatsOffline(val events: List<StatsEvent> = emptyList())
