/*
 * Copies id, email, status and date into the app's Invitation model.
 */
package invitationmappers

import invitations.Invitation

fun pj.Invitation.toInvitation() = Invitation(id, email, status, date)
