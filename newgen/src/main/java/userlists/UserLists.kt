/*
 * Plain data models of the patron's reading lists and of the public lists, with no behaviour.
 */
package userlists

import records.Record

/**
 * records holds the list's Record models themselves, not their ids.
 */
data class UserList(
    val id: Int,
    val name: String,
    val description: String,
    val privateList: Boolean,
    val selectedCoverIndex: Int,
    val owner: String,
    val followers: Int,
    val records: List<Record>,
)

/** The public lists, in the order asked for. */
data class PublicList(val lists: List<UserList>)

/** A record added to a list, and the list's new size. */
data class ListRecord(val listId: Int, val recordId: String, val size: Int)
