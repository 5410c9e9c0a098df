package velvitro.reader_kotlin.ui.record

/**
 * Start action of the URL learning flow; it does nothing
 */
class UrlLearningPlaceholder {
    /**
     * Intentionally empty so the flow has a start action.
     */
    fun run() {
    }
}
