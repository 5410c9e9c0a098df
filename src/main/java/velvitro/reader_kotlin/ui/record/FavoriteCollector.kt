/*
 * Re-emits the view model's current menu favorite flag to favoriteChanged on each emission,
 * ignoring the received value.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class FavoriteCollector(private val model: RecordDetailViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Timber.d("Record collect favorite: ${model.menuState.value.isFavorite}")
        model._favoriteChanged.emit(model.menuState.value.isFavorite)
    }

}
