/*
 * Runs one countdown on a main-thread Handler: start sets the time left and posts the tick
 * runnable, which takes a second off on each run and posts itself again until nothing is left.
 * pause and resume remove and re-post that same runnable, and the paused flag lets resume act only
 * after a real pause. The END_CHAPTER option is kept apart from the countdown; MediaPlayer reads
 * it through isEndOfChapter and calls reset when the chapter ends. Listeners sit in a
 * copy-on-write list, so one may remove itself while being notified.
 */
package playback

import android.os.Handler
import android.os.Looper
import velvitro.reader_kotlin.ui.mediaplayer.views.SleepTimerOptions.TimerOption
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The players' sleep timer: counts a time down on the main thread, once a second, or waits for the
 * end of the chapter (option END_CHAPTER), and tells its listeners.
 */
object SleepTimer {

    interface Listener {
        fun onTimerFinished()
        fun onTimerOptionChanged(timerOption: TimerOption)
        fun onTimerTick(timerInMillis: Long)
        fun onEndOfChapter()
        fun onTimerCancelled()
    }

    private const val TICK = 1000L
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var remaining = 0L
    private var option = TimerOption.DISABLED
    private var paused = false

    private val tick = object : Runnable {
        override fun run() {
            // Example: start(1500) reports 1500 at once and 500 after one second; after two
            // seconds the value is -500, which is clamped to 0, and the timer finishes.
            remaining -= TICK
            if (remaining > 0) {
                listeners.forEach { it.onTimerTick(remaining) }
                handler.postDelayed(this, TICK)
            } else {
                remaining = 0
                // Set directly, so no onTimerOptionChanged goes out here; listeners learn of the
                // end only through onTimerFinished.
                option = TimerOption.DISABLED
                listeners.forEach { it.onTimerFinished() }
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Counts [millis] down from now, replacing a countdown that runs. */
    fun start(millis: Long) {
        // Removing first keeps two tick chains from running at once, which would take two seconds
        // off every second.
        handler.removeCallbacks(tick)
        paused = false
        remaining = millis
        listeners.forEach { it.onTimerTick(remaining) }
        handler.postDelayed(tick, TICK)
    }

    /** Holds a running countdown where it is, until [resume]. */
    fun pause() {
        // With no time left there is nothing to hold, so paused stays false and a later resume
        // does nothing.
        if (remaining <= 0) return
        handler.removeCallbacks(tick)
        paused = true
    }

    /** Goes on with a countdown held by [pause]. */
    fun resume() {
        // play calls resume on every play, so this guard keeps it from starting a second tick
        // chain.
        if (!paused) return
        paused = false
        handler.postDelayed(tick, TICK)
    }

    /** Stops at the end of the chapter instead of after a time. */
    fun untilChapterEnd() {
        handler.removeCallbacks(tick)
        remaining = 0
        paused = false
        setTimerOption(TimerOption.END_CHAPTER)
    }

    /** Stops the countdown; the option chosen stays. */
    fun cancel() {
        // The time left and the option are not cleared, so isEndOfChapter keeps its answer.
        handler.removeCallbacks(tick)
        paused = false
        listeners.forEach { it.onTimerCancelled() }
    }

    fun setTimerOption(timerOption: TimerOption) {
        option = timerOption
        listeners.forEach { it.onTimerOptionChanged(timerOption) }
        if (timerOption == TimerOption.END_CHAPTER) listeners.forEach { it.onEndOfChapter() }
    }

    fun isEndOfChapter(): Boolean = option == TimerOption.END_CHAPTER

    /** The timer has done its work (the chapter ended): no countdown, no option. */
    fun reset() {
        handler.removeCallbacks(tick)
        remaining = 0
        paused = false
        setTimerOption(TimerOption.DISABLED)
    }
}
