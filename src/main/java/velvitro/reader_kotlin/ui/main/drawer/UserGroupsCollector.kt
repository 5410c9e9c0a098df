/*
 * Stores each emitted groups value in the drawer state, mapped for the UI. userHasGroups is true
 * when the user belongs to or owns at least one group; zero belonged and two owned groups still
 * give true.
 */
package velvitro.reader_kotlin.ui.main.drawer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import mappers.toUserGroupsUi
import usergroups.UserGroups

internal class UserGroupsCollector(private val model: DrawerViewModel)  : FlowCollector<UserGroups> {
    override suspend fun emit(value: UserGroups) = collectUserGroups(value)

    suspend fun collectUserGroups(groups: UserGroups) {
        model._state.update {
            it.copy(
                userHasGroups = groups.belongedGroups.isNotEmpty() || groups.ownedGroups.isNotEmpty(),
                userGroups = toUserGroupsUi(groups)
            )
        }
    }

}
