/*
 * Holds plain data for a record's detail screen. RecordInfo joins the book record with the
 * patron's loan, hold and borrow state, and its defaults describe a record that is not lent, not
 * held and not borrowable. The smaller classes each hold one section: detail lines, accessibility
 * features, descendants, fascicles by year, gallery images, ratings and recommendations. RssItem
 * and Availability are aliases, so this package can name those types without importing their
 * packages.
 */
package recordinfomodel

import bookmodel.BookRecord
import loanmodel.LoanRecord
import rss.AccessibilityAction

/** What kind of publication a record is: a newspaper (DIARY), a magazine (PERIODICAL) or other. */
enum class RecordType { DIARY, PERIODICAL, OTHER }

/**
 * A record with the patron's state of it: the loan when lent, whether held, whether it can be
 * borrowed, its open address, the RSS item chosen and the actions it offers.
 */
data class RecordInfo(
    val record: BookRecord,
    val loan: LoanRecord? = null,
    val isOnHold: Boolean = false,
    val canLoan: Boolean = false,
    val openUrl: String = "",
    val type: RecordType = RecordType.OTHER,
    val rssChild: RssItem? = null,
    val actions: List<AccessibilityAction> = emptyList(),
    val needsToBeRefreshed: Boolean = false,
)

/**
 * This is the same type as rss.RssItem under a local name.
 */
typealias RssItem = rss.RssItem
/**
 * This is the same type as sj.Availability under a local name.
 */
typealias Availability = sj.Availability

/** One line of the record's details (label and value; the value searches under [query]). */
data class RecordDetail(val label: String, val value: String, val query: String = "")

/** One accessibility feature of the record. */
data class AccessibilityInfo(val label: String, val value: String)

/** A record lower in a collection. */
data class Descendant(val recordId: String, val title: String = "")

/** An issue of a periodical, with the year it belongs to. */
data class Fascicle(val recordId: String, val year: String, val title: String = "")

/** One picture of the record's gallery. */
data class ImageStream(val url: String)

/** The record's ratings: the average, how many rated it and the patron's own rating (0: none). */
data class RatingDetail(val rating: Float, val total: Int = 0, val userRate: Int = 0) {
    /**
     * A userRate of 0 or below counts as no rating by the patron.
     */
    val userHasRating: Boolean get() = userRate > 0
}

/** A record recommended from this one. */
data class Recommendation(val recordId: String, val title: String = "", val author: String = "", val cover: String = "")
