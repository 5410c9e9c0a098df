/*
 * Receives each visibility value from its flow and stores it as itemsShow in the drawer state,
 * where the item-order builders later read it.
 */
package velvitro.reader_kotlin.ui.main.drawer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import visibility.ShowItems

internal class ItemsShowCollector(private val model: DrawerViewModel)  : FlowCollector<ShowItems> {
    override suspend fun emit(value: ShowItems) = collectItemsShow(value)

    suspend fun collectItemsShow(itemsShow: ShowItems) {
        model._state.update { it.copy(itemsShow = itemsShow) }
    }

}
