package statisticsmappers

import statistics.Statistics
import statistics.StatisticsType
import vj.EbookStats
import vj.StatsSummary

fun toStatistics(summary: StatsSummary, type: StatisticsType) =
    Statistics(type, summary.totalTime, summary.resources, summary.sessions)

fun EbookStats.toEbookStatistics() = Statistics(StatisticsType.EBOOK, totalTime, books, sessions, pages)
