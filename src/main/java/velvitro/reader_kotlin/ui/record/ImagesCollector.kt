/*
 * Collects a string flow and folds each value into the images state as the authorization header,
 * along with the record's images and the connection status.
 */
package velvitro.reader_kotlin.ui.record

import bl.RecordInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Handles getImages flow emissions
 */
class ImagesCollector(
    private val model: RecordDetailViewModel,
    private val info: RecordInfo // Injected dependency
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The cache flag is true whenever the record has any images, and connected is read at each
        // emission.
        model._imagesState.update { currentState ->
            currentState.update(
                authorizationHeader = value,
                originalImages = info.images,
                cache = info.images.isNotEmpty(),
                connected = model.networkUtils.isConnected
            )
        }
    }
}
