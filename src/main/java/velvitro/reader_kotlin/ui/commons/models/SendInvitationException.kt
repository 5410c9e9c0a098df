/*
 * Lets a caller report partial success by carrying both the invitations made and the rejected
 * addresses.
 */
package velvitro.reader_kotlin.ui.commons.models

import invitations.Invitation

/**
 * Some invitations were not sent: [failedEmails] are the addresses the server reported, and
 * [invitations] those it did make.
 */
class SendInvitationException : Exception() {
    var invitations: List<Invitation> = emptyList()
    var failedEmails: List<String> = emptyList()
}
