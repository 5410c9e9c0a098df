/*
 * SuggestionCollector sorts its suggestion list with this comparator.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import searchdata.MarketplaceSuggestion

// Orders suggestions by score, highest first.
internal class SuggestionComparator : Comparator<MarketplaceSuggestion> {
    override fun compare(o1: MarketplaceSuggestion, o2: MarketplaceSuggestion): Int {
        // With o1 score 2 and o2 score 5, compareValues(5, 2) is positive, so 2 sorts after 5.
        return compareValues(o2.score, o1.score)
    }


}
