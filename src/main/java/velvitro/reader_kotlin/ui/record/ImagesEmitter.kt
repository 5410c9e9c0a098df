/*
 * Renders each ImagesState. When images are to be shown, it passes their URLs, with the
 * authorization header and cookie, to the fragment's carousel. Otherwise it hides the carousel.
 */
package velvitro.reader_kotlin.ui.record

import kotlinx.coroutines.flow.FlowCollector
import mr.ViewUtils

internal class ImagesEmitter(private val fragment: RecordDetailFragment) :
    FlowCollector<RecordDetailViewModel.ImagesState> {

    override suspend fun emit(value: RecordDetailViewModel.ImagesState) {
        renderImages(value)
    }

    private fun renderImages(state: RecordDetailViewModel.ImagesState) {
        // A state that arrives while the fragment has no binding is dropped.
        val binding = fragment.binding ?: return
        if (state.isShowImages) {
            val imageUrls = state.imageStreams.map { it.url }
            fragment.renderImageCarousel(imageUrls, state.authorizationHeader, state.cookie)
        } else {
            ViewUtils.setVisible(binding.imagesCarousel, false)
        }
    }
}
