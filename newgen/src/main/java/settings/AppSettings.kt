package settings

/** Process-wide switch for the app settings screen's options; the app starts with them off. */
object AppSettings {
    @Volatile
    var isEnabled: Boolean = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
