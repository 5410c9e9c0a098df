/*
 * Turns the loading flag on when called with false, and leaves state untouched when called with
 * true, so this handler never switches loading off.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.update

/**
 * Callback handler for loading finished state
 */
internal class LoadingFinishedHandler(
    private val viewModel: ReaderViewModel
) : Function1<Boolean, Unit> {

    override fun invoke(isFinished: Boolean) {
        if (isFinished.not()) {
            viewModel._readerState.update { readerState ->
                readerState.copy(
                    loading = true
                )
            }
        }
    }
}
