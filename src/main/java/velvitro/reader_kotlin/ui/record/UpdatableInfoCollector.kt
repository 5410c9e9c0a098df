/*
 * Applies updatable info to the view model. It clears the loading flag, copies the library data
 * into recordInfo, and refreshes the detail state with items and with resources sorted highest
 * order first.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import uo.UpdatableInfo

class UpdatableInfoCollector(private val model: RecordDetailViewModel) :
    FlowCollector<UpdatableInfo> {
    override suspend fun emit(value: UpdatableInfo) {
        model._isLoadingUpdatableInfo.value = false

        model.recordInfo = model.recordInfo.copy(biblioteca = value.biblioteca)
        val myItem = value.items.userItems.find { it.userId == model.getLocalUserId() }

        model._recordDetailState.update { currentState ->
            currentState.copy(
                downloadedBookCode = myItem?.downloadedBookCode ?: value.items.downloadedBookCode,
                canRevertBook = myItem != null,
                items = value.items,
                resourceList = value.resources.sortedWith(ResourceOrderComparator())
                    .map { it.toResourceItem(model.getLocalUserId()) }
            )
        }
    }
}
