/*
 * Data holders for followed authors and followed lists; every field has a default, so an absent
 * list is null.
 */
package rj

import pj.UserList

data class FollowedAuthor(val id: String = "", val name: String = "", val date: Long = 0)

/** A followed list. */
data class UserListFollow(val list: UserList? = null, val followedAt: Long = 0)

/** A page of followed lists. */
data class FollowedUserList(val lists: List<UserListFollow> = emptyList(), val total: Int = 0)
