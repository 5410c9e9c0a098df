package stats

import loan.LoanRecord

/**
 * Times the patron's reading of a loan: a session runs from the first progression reported to
 * stopTracking, and each finished session (loan, start, end, progression at both ends) waits in
 * [sessions] to be sent with the pending statistics, and leaves it once sent (removeSessions).
 */
class StatsHelper {

    data class Session(
        val loanId: String,
        val recordId: String,
        val start: Long,
        val end: Long,
        val startProgression: Double,
        val endProgression: Double,
    )

    private var loan: LoanRecord? = null
    private var start: Long = 0
    private var startProgression = 0.0
    private var lastProgression = 0.0
    private val finished = mutableListOf<Session>()

    val sessions: List<Session> @Synchronized get() = finished.toList()

    @Synchronized
    fun updateLoan(loan: LoanRecord) {
        if (this.loan?.id != loan.id) stopTracking()
        this.loan = loan
    }

    /** The reader is at [progression] (0 to 1) now; starts a session when none runs. */
    @Synchronized
    fun recordProgression(progression: Double) {
        if (start == 0L) {
            start = System.currentTimeMillis()
            startProgression = progression
        }
        lastProgression = progression
    }

    @Synchronized
    fun stopTracking() {
        val current = loan
        if (current != null && start != 0L) {
            finished += Session(current.id, current.recordId, start, System.currentTimeMillis(), startProgression, lastProgression)
        }
        start = 0
    }

    /** Drops [sent] from the waiting sessions once the server has them. */
    @Synchronized
    fun removeSessions(sent: Collection<Session>) {
        finished -= sent.toSet()
    }
}
