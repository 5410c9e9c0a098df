/*
 * Receives loading flags and shows or hides the fragment's progress bar to match each one.
 */
package velvitro.reader_kotlin.ui.record

import extensions.visibility
import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(
    private val fragment: RecordDetailFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        emitIsLoading(value)
    }

    private suspend fun emitIsLoading(isLoading: Boolean) {
        // A null binding returns early, so neither the call below nor the progress bar update runs
        // for that value.
        val binding = bindingOf(fragment) ?: return
        i10.a_2.a.d("IsLoading $isLoading")
        // `true` shows the progress bar and `false` hides it, through the `visibility` extension.
        binding.progressBar.visibility(isLoading)
    }
}
