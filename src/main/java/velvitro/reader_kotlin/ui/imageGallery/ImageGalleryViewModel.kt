/*
 * Keeps the image gallery's state in a StateFlow that the UI observes: the image URLs, the
 * selected index and the authorization header used to load them. setImageUrls launches a coroutine
 * that collects headers from the credentials use case and rewrites the whole state on each
 * emission, while selection calls only change the position.
 */
package velvitro.reader_kotlin.ui.imageGallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import usecases.GetImageCredentialsUseCase

class ImageGalleryViewModel(
    private val getImageCredentialsUseCase: GetImageCredentialsUseCase
) : ViewModel() {

    private val _galleryState = MutableStateFlow(GalleryState())
    val galleryState: StateFlow<GalleryState> = _galleryState

    /**
     * currentPosition uses -1 to mean that no image has been selected yet.
     */
    data class GalleryState(
        val imageUrls: List<String> = emptyList(),
        val currentPosition: Int = -1,
        val authorizationHeader: String = ""
    )

    fun onCarouselImageSelected(position: Int) {
        updateCurrentPosition(position)
    }

    fun setImageUrls(urls: List<String>, position: Int) {
        viewModelScope.launch {
            // Each emitted header replaces the state again, and the given position wins only
            // before one is set, so a first call with 3 followed by a call with 5 keeps 3.
            getImageCredentialsUseCase.execute().collect { authorizationHeader ->
                _galleryState.value = _galleryState.value.copy(
                    imageUrls = urls,
                    // Only take the given position while none has been set yet
                    currentPosition = if (galleryState.value.currentPosition == -1) {
                        position
                    } else {
                        galleryState.value.currentPosition
                    },
                    authorizationHeader = authorizationHeader
                )
            }
        }
    }

    fun updateCurrentPosition(position: Int) {
        _galleryState.value = _galleryState.value.copy(currentPosition = position)
    }


}
