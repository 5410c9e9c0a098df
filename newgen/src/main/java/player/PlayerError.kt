/*
 * Entries are stored by ordinal, so their order is part of the stored value.
 */
package player

/**
 * What went wrong in a player, kept by its ordinal as the player screen's pending alert (NONE: no
 * alert); MEDIA_DOWNLOADING: the medium is still being downloaded.
 */
enum class PlayerError {
    NONE,
    ERROR_NO_INTERNET,
    ERROR_NO_WIFI,
    ERROR_UNKNOWN,
    MEDIA_DOWNLOADING
}
