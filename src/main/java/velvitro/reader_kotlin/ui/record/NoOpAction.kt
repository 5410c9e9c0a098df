/*
 * A callback that does nothing, shared through a single companion instance for actions that need
 * no behaviour.
 */
package velvitro.reader_kotlin.ui.record

internal class NoOpAction : () -> Unit {
    override fun invoke() {
    }

    companion object {
        val instance = NoOpAction()
    }
}
