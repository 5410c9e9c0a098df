/*
 * Maps a record's state to the one action its screen offers; GetRecordInfoUseCase stores the
 * result.
 */
package rss

import recordinfomodel.RecordInfo

/** What the patron can do with a record or RSS item now, as the record screen lists it. */
enum class AccessibilityAction {
    OPEN, BORROW, HOLD, CANCEL_HOLD;

    companion object {
        /** The actions a record's state allows: open a loan, borrow, or hold / cancel a hold. */
        fun of(info: RecordInfo): List<AccessibilityAction> = when {
            // Checks run in order, so a loan wins: a record both lent and on hold gives OPEN.
            info.loan != null -> listOf(OPEN)
            info.canLoan -> listOf(BORROW)
            info.isOnHold -> listOf(CANCEL_HOLD)
            else -> listOf(HOLD)
        }
    }
}
