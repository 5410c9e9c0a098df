package holdsources

/** The screen a hold or preview is asked from, sent to the platform as its `from`. */
enum class HoldSource { RECORD_SCREEN }
