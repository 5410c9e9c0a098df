/*
 * Turns Statistics into display strings: one STATS_LINE per medium, or one summed line, with time
 * split into hours and minutes.
 */
package adapter

import android.content.Context
import es.velvitro.odiloapp.R
import statistics.Statistics
import statistics.StatisticsType

/**
 * The lines of the two statistics pages: the last-usage page has one line per medium, the totals
 * page one line that adds them up.
 */
object StatisticsText {

    const val PAGE_LAST_USAGE = 0
    const val PAGE_TOTAL = 1

    /**
     * Any page but PAGE_TOTAL gives per-medium lines; empty data gives no such lines but a total
     * of zeros.
     */
    fun lines(context: Context, data: List<Statistics>, page: Int): List<String> =
        if (page == PAGE_TOTAL) {
            // Totals sum every medium, e.g. 3000 s plus 725 s shows 1 h 2 min; leftover seconds
            // are dropped.
            listOf(line(context, context.getString(R.string.STRING_STATISTICS_LABEL_TOTAL),
                data.sumOf { it.totalTime }, data.sumOf { it.resources }, data.sumOf { it.sessions }))
        } else {
            data.map { line(context, context.getString(label(it.type)), it.totalTime, it.resources, it.sessions) }
        }

    /** The time is in seconds. */
    private fun line(context: Context, label: String, time: Long, resources: Int, sessions: Int): String =
        context.getString(R.string.STATS_LINE, label, time / 3600, time % 3600 / 60, resources, sessions)

    /**
     * A new StatisticsType won't compile until it gets a label here.
     */
    private fun label(type: StatisticsType): Int = when (type) {
        StatisticsType.EBOOK -> R.string.STATS_TYPE_EBOOK
        StatisticsType.AUDIO -> R.string.STATS_TYPE_AUDIO
        StatisticsType.VIDEO -> R.string.STATS_TYPE_VIDEO
        StatisticsType.SCORM -> R.string.STATS_TYPE_SCORM
    }
}
