package screens

/** The screen a record detail is opened from; its code goes along as the navigation argument. */
enum class ScreenType(private val value: Int) {
    USER_HISTORY_SCREEN(0);

    fun code(): Int = value
}
