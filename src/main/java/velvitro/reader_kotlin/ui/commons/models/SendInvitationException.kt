package velvitro.reader_kotlin.ui.commons.models

import invitations.Invitation

/**
 * Some invitations were not sent: [failedEmails] are the addresses the server reported, and
 * [invitations] those it did make.
 */
class SendInvitationException : Exception() {
    var invitations: List<Invitation> = emptyList()
        private set
    var failedEmails: List<String> = emptyList()
        private set

    fun c(invitations: List<Invitation>) {
        this.invitations = invitations
    }

    fun d(emails: List<String>) {
        failedEmails = emails
    }
}
