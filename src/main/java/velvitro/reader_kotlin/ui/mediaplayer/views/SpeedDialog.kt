/*
 * Holds the playback speeds on offer, each with its rate.
 */
package velvitro.reader_kotlin.ui.mediaplayer.views

/** The playback speeds the player offers. */
object SpeedDialog {

    /**
     * value is the rate multiplier: 1f is normal, 2f double and 0.25f a quarter of normal speed.
     */
    enum class PlaybackSpeed(val value: Float) {
        SPEED_025(0.25f),
        SPEED_050(0.5f),
        SPEED_075(0.75f),
        SPEED_100(1f),
        SPEED_125(1.25f),
        SPEED_150(1.5f),
        SPEED_175(1.75f),
        SPEED_200(2f)
    }
}
