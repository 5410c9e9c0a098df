/*
 * Recomputes the reader state's progression from a locator, as a percentage or a page value
 * depending on the view model's isPercentage flag; a null locator leaves the state unchanged.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.update
import org.readium.r2.shared.publication.Locator

suspend fun calculateProgressionAction(
    locator: Locator?,
    viewModel: ReaderViewModel,
) {
    if (locator != null) {
        viewModel._readerState.update { currentState ->
            if (viewModel.isPercentage) {
                currentState.copy(
                    progression = viewModel.getPercentageProgression(
                        locator
                    )
                )
            } else {
                currentState.copy(progression = viewModel.getPageProgression(locator))
            }
        }
    }
}
