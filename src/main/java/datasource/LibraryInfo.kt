/*
 * chatEnabled is private, so callers read it only through isChatEnabled(), and it defaults to
 * false.
 */
package datasource

/** The library the user is signed in to, as the preferences keep it. */
data class LibraryInfo(
    val id: String,
    val name: String,
    val url: String,
    private val chatEnabled: Boolean = false
) {
    fun isChatEnabled(): Boolean = chatEnabled
}
