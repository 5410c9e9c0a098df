/*
 * Holds an invitation: id, email address, status text and its date as a Long.
 */
package invitations

data class Invitation(val id: Int, val email: String, val status: String, val date: Long)
