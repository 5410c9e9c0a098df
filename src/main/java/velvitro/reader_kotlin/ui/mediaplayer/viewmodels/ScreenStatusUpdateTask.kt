/*
 * Wraps the view model's screen status update in a no-argument function.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

internal class ScreenStatusUpdateTask(private val model: MediaPlayerViewModel) : () -> Unit {

    override fun invoke() {
        model.updateScreenStatus()
    }
}
