/*
 * Holds the sleep timer choices: off, or stopping at the end of the chapter.
 */
package velvitro.reader_kotlin.ui.mediaplayer.views

/** The sleep timer's options. */
object SleepTimerOptions {

    enum class TimerOption {
        DISABLED,
        END_CHAPTER
    }
}
