/*
 * Use cases for the record screen of RSS records. Each is a cold flow that makes its calls when
 * collected and emits once, and a failing call reaches the collector as the flow's exception. The
 * largest one gathers an RSS record's latest item, its availability, the patron's loan and the
 * holds, and turns them into the actions and button flags the screen shows.
 */
package velvitro.reader_kotlin.ui.record

import app.prefs.HandlePreferences
import configuration.CustomerType
import holdsources.HoldSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import library.Hold
import loan.GetLoanByRecordId
import loanmodel.LoanRecord
import mappers.toRssItem
import network.RetrofitDb
import recordinfomodel.RecordInfo
import recordinfomodel.RssItem
import recordusecases.GetRecordInfoUseCase
import remote.DataSource
import rss.AccessibilityAction

/**
 * A customer of the maker's documents product, whose loans show as already lent: none of
 * [CustomerType]'s kinds is one.
 */
val CustomerType.isVelviTroDocuments: Boolean get() = false

/** Places a hold on a record from the record screen. */
class MakeHoldClickUseCase(private val dataSource: DataSource) {
    operator fun invoke(recordId: String): Flow<Hold> = flow {
        emit(dataSource.requestHold(recordId, null, HoldSource.RECORD_SCREEN.toString()))
    }
}

/** The record (an issue, an RSS record) with the patron's state of it, for its hold button. */
class GetHoldRssUseCase(private val getRecordInfoUseCase: GetRecordInfoUseCase) {
    operator fun invoke(recordId: String): Flow<RecordInfo> = flow { emit(getRecordInfoUseCase.load(recordId, null)) }
}

/** Follows an author for the signed-in patron. */
class SubscribeToAuthorUseCase(private val retrofitDb: RetrofitDb, private val preferences: HandlePreferences) {
    operator fun invoke(authorId: String): Flow<Any> = flow {
        emit(retrofitDb.followService().postFollowAuthor(preferences.patronId(), authorId))
    }
}

/** The patron's loan of an RSS record; its audio can be previewed when it streams. */
data class RssLoan(val loan: LoanRecord) {
    val hasAudioPreview: Boolean get() = loan.isStreaming
}

/**
 * The state of an RSS record's buttons: the actions offered, the patron's loan, whether it is
 * held (the lock), whether it can be borrowed, its open address, whether no button shows and
 * its preview's address.
 */
data class RssButtons(
    val actions: List<AccessibilityAction>,
    val loan: RssLoan?,
    val showLockIcon: Boolean,
    val showReturnButton: Boolean,
    val accessType: String,
    val hideAllButtons: Boolean,
    val preview: String?,
)

/** An RSS record's latest item with the state of its buttons (availability, loan, hold). */
class GetFascicleInfoRssUseCase(
    private val retrofitDb: RetrofitDb,
    private val dataSource: DataSource,
    private val getLoanByRecordId: GetLoanByRecordId,
    private val preferences: HandlePreferences,
) {
    operator fun invoke(recordId: String): Flow<Pair<RssItem, RssButtons>> = flow {
        val service = retrofitDb.recordService()
        // A record with no RSS item completes the flow without emitting.
        val item = service.getRSS(recordId, null) ?: return@flow
        val availability = service.getRecordRSSAvailability(recordId, item.rhid, preferences.patronId())
        // Only the first loan value that the loan flow emits is used.
        val loan = getLoanByRecordId(recordId).first()
        // All the holds that getHolds returns with both filters null are searched for this
        // record's id.
        val held = dataSource.getHolds(null, null).any { it.recordId == recordId }
        val canLoan = availability.available && loan == null
        // The first case that matches wins: a loan gives OPEN, else an available record gives
        // BORROW, else a hold gives CANCEL_HOLD, else HOLD; so a held record that became available
        // offers BORROW.
        val actions = when {
            loan != null -> listOf(AccessibilityAction.OPEN)
            canLoan -> listOf(AccessibilityAction.BORROW)
            held -> listOf(AccessibilityAction.CANCEL_HOLD)
            else -> listOf(AccessibilityAction.HOLD)
        }
        // held fills showLockIcon and canLoan fills showReturnButton; here accessType is empty and
        // hideAllButtons is false, and an empty mediaUrl gives no preview.
        val buttons = RssButtons(actions, loan?.let { RssLoan(it) }, held, canLoan, "", false, item.mediaUrl.ifEmpty { null })
        emit(item.toRssItem("") to buttons)
    }
}
