package screens

/** The screen an action is taken from, sent to the platform by its name. */
enum class Screen { RECORD_SCREEN }
