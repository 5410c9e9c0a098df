/*
 * Keeps the player UI in step with the media player state. It shows an error dialog for internet
 * or playback errors, adds a player fragment when playback starts, and removes it when playback
 * stops. The "MINI_PLAYER" tag is checked before adding or removing. The three checks are
 * independent, so one emission can trigger several of them.
 */
package velvitro.reader_kotlin.ui.main

import device.DeviceUtils
import dialogs.showAlertDialog
import es.velvitro.odiloapp.R
import kotlinx.coroutines.flow.FlowCollector
import miniplayer.MiniPlayerFragment
import velvitro.reader_kotlin.ui.mediaplayer.views.AudioPlayerFragment
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel.PlayerUiState
import playback.ErrorType

class PlayerStateCollector(private val activity: MainActivity): FlowCollector<PlayerUiState> {
    
    override suspend fun emit(value: PlayerUiState) = handlePlayerState(value)
    
    private suspend fun handlePlayerState(state: PlayerUiState) {
        // Error handling
        if (state.isInternetError || state.errorType != ErrorType.NONE) {
            showAlertDialog(
                activity,
                isHtml = false,
                title = activity.getString(R.string.ALERT_TITLE_ERROR),
                message = when (state.errorType) {
                    ErrorType.ERROR_NO_INTERNET -> activity.getString(R.string.ERROR_INTERNET_LOST)
                    ErrorType.MEDIA_DOWNLOADING -> activity.getString(R.string.BOOKSHELF_ERROR_DOWNLOAD_IN_PROGRESS)
                    ErrorType.ERROR_NO_WIFI -> activity.getString(R.string.ERROR_WIFI_LOST)
                    else -> activity.getString(R.string.REUSABLE_KEY_GENERIC_ERROR)
                },
                acceptButtonText = activity.getString(R.string.REUSABLE_KEY_ACCEPT),
                onAcceptClick = {
                    if (state.isInternetError) {
                        activity.removeMiniPlayer()
                    }
                }
            )
            // The error is confirmed as soon as the dialog is shown, not when the user accepts it.
            activity.mediaPlayerViewModel.confirmErrorShown()
        }
        
        // Show mini player if playing
        if (state.isPlaying && activity.supportFragmentManager
                .findFragmentByTag("MINI_PLAYER") == null) {
            // Tablets get AudioPlayerFragment.newInstance(true) and phones get MiniPlayerFragment.
            // Both use the same tag.
            val fragment = if (DeviceUtils.isTablet()) {
                AudioPlayerFragment.newInstance(true)
            } else {
                MiniPlayerFragment()
            }
            
            // replace removes any fragment already in player_view before adding the new one.
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.player_view, fragment, "MINI_PLAYER")
                .commit()
        }
        
        // Remove mini player if stopped
        if (state.isStop && activity.supportFragmentManager
                .findFragmentByTag("MINI_PLAYER") != null) {
            // Removal happens only when playback is stopped and a tagged fragment exists.
            activity.removeMiniPlayer()
        }
    }
}
