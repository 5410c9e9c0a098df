package statistics

enum class StatisticsType { EBOOK, AUDIO, VIDEO, SCORM }

/** The patron's use of one kind of medium; `pages` only counts for e-books. */
data class Statistics(
    val type: StatisticsType,
    val totalTime: Long,
    val resources: Int,
    val sessions: Int,
    val pages: Int = 0,
)
