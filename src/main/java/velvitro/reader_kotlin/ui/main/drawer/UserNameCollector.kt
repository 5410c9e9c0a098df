/*
 * Writes each emitted user name into the drawer state's user field, replacing the previous value.
 */
package velvitro.reader_kotlin.ui.main.drawer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UserNameCollector(private val model: DrawerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) = collectUser(value)

    suspend fun collectUser(user: String) {
        model._state.update { it.copy(user = user) }
    }

}
