/*
 * Reads and writes two keys of the preference store and mirrors them in LiveData for the bookshelf
 * settings screen.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ep.DownloadMode
import event.Event
import storage.PreferenceStore

/** The bookshelf's download settings: when new loans download, and whether only over Wi-Fi. */
class SettingsBookshelvesViewModel(private val store: PreferenceStore) : ViewModel() {

    private val _status = MutableLiveData<DownloadMode>()
    val status: LiveData<DownloadMode> = _status

    private val _onlyWifi = MutableLiveData<Event<Boolean>>()
    val onlyWifi: LiveData<Event<Boolean>> = _onlyWifi

    /** Shows the stored settings again (they may have changed elsewhere). */
    fun notifyOnResume() {
        // When no mode is stored the result is ASK; valueOf throws if the stored name matches no
        // DownloadMode constant.
        _status.value = DownloadMode.valueOf(store.getString(DOWNLOAD_MODE, DownloadMode.ASK.name))
        // Wi-Fi only defaults to true when nothing is stored.
        _onlyWifi.value = Event(store.getBoolean(ONLY_WIFI, true))
    }

    fun notifyWifiSwitchChanged(onlyWifi: Boolean) {
        // A value equal to the stored one writes nothing and sends no event.
        if (onlyWifi == store.getBoolean(ONLY_WIFI, true)) return
        store.putBoolean(ONLY_WIFI, onlyWifi)
        _onlyWifi.value = Event(onlyWifi)
    }

    fun setAlwaysDownload() = setMode(DownloadMode.ALWAYS)

    fun notifyNeverDownload() = setMode(DownloadMode.NEVER)

    /**
     * Both setters store the mode's name, which notifyOnResume reads back with valueOf.
     */
    private fun setMode(mode: DownloadMode) {
        store.putString(DOWNLOAD_MODE, mode.name)
        _status.value = mode
    }

    private companion object {
        const val DOWNLOAD_MODE = "settings_download_mode"
        const val ONLY_WIFI = "settings_download_enable_only_wifi"
    }
}
