/*
 * Plain data models of user groups that hold values only, with no checks.
 */
package usergroups

data class UserGroup(
    val name: String,
    val color: String,
    val membersCount: Int,
    val filters: List<String>,
    val isAutoUpdated: Boolean,
)

/** The groups the patron belongs to and those the patron owns. */
data class UserGroups(val belongedGroups: List<UserGroup>, val ownedGroups: List<UserGroup>)
