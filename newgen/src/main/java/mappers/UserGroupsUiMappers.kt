/*
 * Maps domain user groups into their UI models, keeping belonged and owned groups apart and in
 * order.
 */
package mappers

import usergroups.UserGroup
import usergroups.UserGroups
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupUi
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi

fun toUserGroupsUi(groups: UserGroups) =
    UserGroupsUi(groups.belongedGroups.map { it.toUi() }, groups.ownedGroups.map { it.toUi() })

private fun UserGroup.toUi() = UserGroupUi(name, color, membersCount, filters, isAutoUpdated)
