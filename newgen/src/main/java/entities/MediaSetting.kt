package entities

/** The playback speed the patron chose for a medium. */
data class MediaSetting(val recordId: String, val speed: Float)
