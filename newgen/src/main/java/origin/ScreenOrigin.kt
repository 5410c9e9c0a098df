/*
 * Lists the screens a record detail can be opened from.
 */
package origin

/** The screen a record detail is opened from; its value goes along as the navigation argument. */
enum class ScreenOrigin(val value: String) {
    LISTS("lists")
}
