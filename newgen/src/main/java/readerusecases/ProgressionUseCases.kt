/*
 * Converts between a place in a book and a 0-to-1 progression. Reflowable books use their reading
 * order of hrefs. Paged books use the page counts of the loan's stream items, where a missing
 * count counts as 0 pages. Every result is clamped to the range 0 to 1, and empty input gives 0,
 * the first part, or the first position rather than an error.
 */
package readerusecases

import loan.LoanRecord
import reading.Locations

/** How far into a book a place is, from 0 to 1. */
class GetProgressionUseCase {

    /**
     * A reflowable book's progression: the place's book-wide progression when it has one, else the
     * share of the reading order ([hrefs]) before its resource plus its progression within it.
     */
    fun calculateProgression(hrefs: List<String>, locations: Locations, loan: LoanRecord): Double {
        // A book-wide value, when present, wins outright and is clamped, e.g. 1.2 becomes 1.0.
        locations.progression?.totalProgression?.let { return it.coerceIn(0.0, 1.0) }
        val index = hrefs.indexOf(locations.href)
        // An href outside the reading order gives 0.
        if (index < 0 || hrefs.isEmpty()) return 0.0
        val within = locations.progression?.progression ?: 0.0
        // Example: with 4 resources, index 2 and 0.5 within gives (2 + 0.5) / 4 = 0.625.
        return ((index + within) / hrefs.size).coerceIn(0.0, 1.0)
    }

    /** A paged book's progression at [page] (0-based) of the pages of all its parts. */
    fun calculateProgressionForPage(page: Int, loan: LoanRecord): Double {
        val total = loan.bookInfo?.streamItems?.sumOf { it.pageCount ?: 0 } ?: 0
        if (total <= 0) return 0.0
        // The page is 0-based, so page 49 of 100 gives 0.5 and the last page, 99, gives exactly
        // 1.0.
        return ((page + 1).toDouble() / total).coerceIn(0.0, 1.0)
    }
}

/** The part of a paged book a progression (0 to 1) falls in, and how far into that part. */
class GetStreamIndexAndPartialProgressFromProgressUseCase {

    operator fun invoke(progress: Double, loan: LoanRecord): Pair<Int, Float> {
        val items = loan.bookInfo?.streamItems.orEmpty()
        val total = items.sumOf { it.pageCount ?: 0 }
        // Without page counts the result is part 0, with the progress passed through unclamped.
        if (items.isEmpty() || total <= 0) return 0 to progress.toFloat()
        // Example: parts of 10 and 30 pages at progress 0.5 give a target of 20, which is past
        // part 0's 10 pages, so part 1 is chosen at (20 − 10) / 30 ≈ 0.33.
        val target = progress.coerceIn(0.0, 1.0) * total
        var covered = 0
        items.forEachIndexed { index, item ->
            val pages = item.pageCount ?: 0
            // A target exactly at a part's end stays in that part, and parts with 0 pages are
            // never chosen.
            if (target <= covered + pages && pages > 0) {
                return index to ((target - covered) / pages).toFloat()
            }
            covered += pages
        }
        return items.lastIndex to 1f
    }

    fun execute(progress: Double, loan: LoanRecord) = invoke(progress, loan)
}

/** The position of a reflowable book at a progression (0 to 1). */
class GetLocatorFromProgressUseCase {

    /**
     * The last of [positions] whose book-wide progression does not pass [progress]; positions
     * without one are placed by their resource's share of the reading order ([hrefs]).
     */
    operator fun invoke(
        positions: List<Locations>,
        hrefs: List<String>,
        progress: Double,
        loan: LoanRecord,
        pageOffset: Int,
    ): Locations {
        // Example: a position at index 1 of 4 hrefs with no book-wide value is placed at 0.25.
        fun progressionOf(locations: Locations): Double =
            locations.progression?.totalProgression
                ?: hrefs.indexOf(locations.href).takeIf { it >= 0 }?.let { it.toDouble() / hrefs.size }
                ?: 0.0
        // With no position at or before progress, the first position is used; with no positions at
        // all, a bare place is made at the progress's resource, e.g. 0.6 of 4 hrefs gives index 2,
        // and 1.0 is capped at the last one.
        return positions.lastOrNull { progressionOf(it) <= progress }
            ?: positions.firstOrNull()
            ?: Locations(href = hrefs.getOrElse(((hrefs.size * progress).toInt()).coerceAtMost(hrefs.size - 1)) { "" })
    }
}
