/*
 * Copies each emitted client library's logo and name into the drawer state, setting both in one
 * update so the two always come from the same library.
 */
package velvitro.reader_kotlin.ui.main.drawer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import velvitro.reader.domain.ClientLibrary

internal class LibraryCollector(private val model: DrawerViewModel) : FlowCollector<ClientLibrary> {
    override suspend fun emit(value: ClientLibrary) = collectLibrary(value)

    suspend fun collectLibrary(library: ClientLibrary) {
        model._state.update {
            it.copy(
                logoUrl = library.getLogo(),
                clientLibraryName = library.getName()
            )
        }
    }

}
