/*
 * Copies each emitted Boolean into the view model's showPurchaseBanner, outside the UI state flow.
 */
package velvitro.reader_kotlin.ui.search.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseBannerCollector(private val model: SearchViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.apply {
            showPurchaseBanner = value
        }
    }
}
