/*
 * Builds one UiState flow from three sources: the club name read at once from the configuration
 * repository, the active flag from a configuration use case, and the experiences from an
 * experiences use case. Opening the club, a section or an experience posts an Event whose payload
 * is an (address, title) pair, or null when the address is empty. Any failing flow sets hasError,
 * which stays true until onErrorShown. open reads the club name from the current state, so
 * getConfiguration has to run first or the title is empty.
 */
package velvitro.reader_kotlin.ui.bookclub.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import bookclub.BookClubCarousel
import configuration.ConfigurationRepository
import es.velvitro.odiloapp.R
import event.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vn.GetBookClubConfigurationUseCase
import vn.GetBookClubExperiencesUseCase
import vn.GetBookClubLinkUseCase

/**
 * The book club screen: the club's name (library configuration) and whether it is active (book
 * club configuration), the patron's experiences, and the signed addresses of the club, its
 * sections and an experience, handed to the screen to open as (url, name).
 */
class BookClubViewModel(
    application: Application,
    private val configurationRepository: ConfigurationRepository,
    private val getBookClubConfigurationUseCase: GetBookClubConfigurationUseCase,
    private val getBookClubExperiencesUseCase: GetBookClubExperiencesUseCase,
    private val getBookClubLinkUseCase: GetBookClubLinkUseCase,
) : AndroidViewModel(application) {

    /**
     * Starts with an empty name and inactive, and each loader replaces only its own field.
     */
    data class BookClub(val name: String = "", val isActive: Boolean = false)

    /** The club's sections, by the name the server takes for them. */
    enum class Section(val value: String) {
        /**
         * Each value is the text handed to the link use case, e.g. GRADES sends "grades".
         */
        CREATE_EXPERIENCE("create-experience"),
        GRADES("grades"),
        CERTIFICATES("certificates"),
    }

    data class UiState(
        val bookClub: BookClub = BookClub(),
        val records: List<BookClubCarousel> = emptyList(),
        /** The loading text while the experiences load; null when nothing loads. */
        val message: String? = null,
        val hasError: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * A null payload inside the Event means there is nothing to open.
     */
    private val _openExternalUrlEvent = MutableLiveData<Event<Pair<String, String>?>>()
    val openExternalUrlEvent: LiveData<Event<Pair<String, String>?>> = _openExternalUrlEvent

    fun getConfiguration() {
        // With no configuration the name is empty. Only name changes, and isActive keeps its
        // value.
        val name = configurationRepository.get()?.bookClubName().orEmpty()
        _uiState.update { it.copy(bookClub = it.bookClub.copy(name = name)) }
    }

    fun getBookClubConfiguration() {
        viewModelScope.launch {
            // A null configuration leaves isActive as it was, and a failure sets hasError.
            getBookClubConfigurationUseCase().catch { onError() }.collect { configuration ->
                if (configuration != null) {
                    _uiState.update { it.copy(bookClub = it.bookClub.copy(isActive = configuration.isEnabled())) }
                }
            }
        }
    }

    fun getBookClub() {
        viewModelScope.launch {
            getBookClubExperiencesUseCase()
                .onStart {
                    // The loading text is read from resources when collection starts. onCompletion
                    // sits before catch, so it clears the text whether the flow ends normally or
                    // fails.
                    val loading = getApplication<Application>().getString(R.string.BOOK_CLUB_LOADING)
                    _uiState.update { it.copy(message = loading) }
                }
                .onCompletion { _uiState.update { it.copy(message = null) } }
                .catch { onError() }
                .collect { experiences -> _uiState.update { it.copy(records = experiences) } }
        }
    }

    /** Opens an experience at its own address under its title; one without an address opens nothing. */
    fun launchContent(experience: BookClubCarousel) {
        // Example: an experience with url "" posts Event(null), and one with url "x" and title "T"
        // posts Event("x" to "T").
        _openExternalUrlEvent.value = Event(experience.url.takeIf { it.isNotEmpty() }?.let { it to experience.title })
    }

    /**
     * Passes the section's server name to the link use case, while openBookClub calls it without
     * one.
     */
    fun openSection(section: Section) = open(getBookClubLinkUseCase(section.value))

    fun openBookClub() = open(getBookClubLinkUseCase())

    fun onErrorShown() {
        _uiState.update { it.copy(hasError = false) }
    }

    /** Opens the address [url] gives under the club's name; an empty address opens nothing. */
    private fun open(url: Flow<String>) {
        // Every address the flow emits posts its own event. The title is the club name at that
        // moment.
        viewModelScope.launch {
            url.catch { onError() }.collect { address ->
                val name = _uiState.value.bookClub.name
                _openExternalUrlEvent.value = Event(address.takeIf { it.isNotEmpty() }?.let { it to name })
            }
        }
    }

    private fun onError() {
        // Only sets the flag; loaded records and the club data are kept.
        _uiState.update { it.copy(hasError = true) }
    }
}
