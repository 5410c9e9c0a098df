/*
 * Holds one LiveData of events; each back press in the language section posts a new one on
 * closeSection.
 */
package velvitro.reader_kotlin.ui.settings.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import event.Event

/** The settings screen's state shared with its sections: a section asks to be closed. */
class SettingsViewModel : ViewModel() {
    private val _closeSection = MutableLiveData<Event<Unit>>()
    val closeSection: LiveData<Event<Unit>> = _closeSection

    fun onLanguageSettingsBackButtonPressed() {
        // Posts with setValue, so it must be called on the main thread.
        _closeSection.value = Event(Unit)
    }
}
