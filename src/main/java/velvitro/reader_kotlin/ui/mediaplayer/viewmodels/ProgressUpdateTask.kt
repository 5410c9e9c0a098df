/*
 * Wraps the view model's player progress update in a no-argument function.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

internal class ProgressUpdateTask(private val model: MediaPlayerViewModel) : () -> Unit {

    override fun invoke() {
        model.updateProgressPlayer()
    }
}
