/*
 * Holds an author's id, name and a date stored as a Long.
 */
package authors

data class FollowedAuthor(val id: String, val name: String, val date: Long)
