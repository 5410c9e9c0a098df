/*
 * Builds a VideoPlayerFragment whose arguments bundle carries the medium and where to resume it;
 * the bundle is restored with the fragment after recreation.
 */
package velvitro.reader_kotlin.ui.mediaplayer.views

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/** The video player's screen; its arguments are the medium's, under the player intent's keys. */
class VideoPlayerFragment : Fragment() {

    companion object {
        fun newInstance(
            recordId: String,
            author: String,
            title: String,
            cover: String,
            nubeplayerId: String,
            isOcs: Boolean,
            lengthDurationMedia: Long,
            chapterInit: Int,
            progressInit: Long,
            checkoutId: Int,
            lastUsedDate: Long,
            speedValue: Float,
            isStreaming: Boolean
        ) = VideoPlayerFragment().apply {
            // Same keys and value types as the audio player's, minus is_quanerel and is_paused; a
            // reader asking for those gets the getter's default.
            arguments = bundleOf(
                "record_id" to recordId, "author" to author, "title" to title, "cover" to cover,
                "nubeplayerId" to nubeplayerId, "is_ocs" to isOcs, "length_media" to lengthDurationMedia,
                "chapter" to chapterInit, "progress" to progressInit, "checkout_id" to checkoutId,
                "last_used_date" to lastUsedDate, "speed_value" to speedValue, "is_streaming" to isStreaming
            )
        }
    }
}
