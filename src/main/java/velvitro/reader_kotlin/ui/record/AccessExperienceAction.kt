/*
 * Wraps a call to the fragment's record view model `accessExperience` as a no-argument callback.
 */
package velvitro.reader_kotlin.ui.record

internal class AccessExperienceAction(
    private val fragment: RecordDetailFragment,
) : () -> Unit {
    override fun invoke() {
        recordViewModelOf(fragment).accessExperience()
    }
}
