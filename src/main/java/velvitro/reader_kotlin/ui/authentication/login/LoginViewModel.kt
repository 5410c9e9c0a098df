/*
 * Keeps the screen data in one StateFlow and the pending destination in a second one. Root status
 * and web URLs go out as Event values in LiveData. Choosing a library saves it and refreshes the
 * configuration. The chosen option's login type, or else the library's, drives both external
 * logins, and both end in login, which calls dataSource.loginExternal and sets MAIN on success. A
 * StateFlow keeps its last value, so the screen must call onNavigationDone after acting on a
 * destination, or a new collector receives it again.
 */
package velvitro.reader_kotlin.ui.authentication.login

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import configuration.ConfigurationRepository
import device.RootStatus
import java.util.Locale
import event.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.ClientLoginOption
import remote.DataSource
import repositories.OdiloRepository
import tn.GetDeviceRootStatus
import velvitro.reader.domain.ClientLibrary

/**
 * The login flow shared by the authentication screen and its fragments: the libraries and login
 * options to choose from, the chosen ones, the external (web and Google) logins, and where to go next.
 */
class LoginViewModel(
    private val dataSource: DataSource,
    private val configurationRepository: ConfigurationRepository,
    private val odiloRepository: OdiloRepository,
    getDeviceRootStatus: GetDeviceRootStatus,
) : ViewModel() {

    /**
     * Every change goes through _state.update with copy, so fields that a step does not name keep
     * their current value.
     */
    data class LoginState(
        val libraries: List<ClientLibrary> = emptyList(),
        val loginOptions: List<ClientLoginOption> = emptyList(),
        val selectedLibrary: ClientLibrary? = null,
        val selectedLoginOption: ClientLoginOption? = null,
        val showCustomLibraryLabels: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    /** [extra]: what the destination needs besides [url] (a configuration, an intent, a password ...). */
    data class Navigation(
        val destination: NavigationDestination = NavigationDestination.NONE,
        val url: String = "",
        val extra: Any? = null,
    )

    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    private val _navigationState = MutableStateFlow(Navigation())
    val navigationState: StateFlow<Navigation> = _navigationState.asStateFlow()

    /**
     * The root status and the web URL are one-off events, kept in LiveData and apart from the
     * state flow.
     */
    private val _rootStatusEvent = MutableLiveData<Event<RootStatus>>()
    val rootStatusEvent: LiveData<Event<RootStatus>> = _rootStatusEvent

    private val _teaserUrlEvent = MutableLiveData<Event<String>>()
    val teaserUrlEvent: LiveData<Event<String>> = _teaserUrlEvent

    init {
        viewModelScope.launch {
            // The empty catch swallows failures of the root check, so no event is posted then.
            getDeviceRootStatus.execute().catch { }.collect { _rootStatusEvent.value = Event(it) }
        }
    }

    /** Chooses a library of the list: it is kept on the device and its configuration is fetched. */
    fun selectLibrary(position: Int) {
        // A position outside the list, e.g. 5 in a list of 3, returns with nothing changed.
        val library = _state.value.libraries.getOrNull(position) ?: return
        _state.update { it.copy(selectedLibrary = library, loading = true) }
        odiloRepository.saveClientLibrary(library)
        viewModelScope.launch {
            // Fetches the configuration for the device language code. A failure is stored as the
            // error text but leaves the selection and the saved library in place.
            runCatching { configurationRepository.fetch(Locale.getDefault().language) }
                .onFailure { error -> _state.update { it.copy(error = error.localizedMessage) } }
            // Runs after either outcome, so loading is cleared whether the fetch succeeded or not.
            _state.update { it.copy(loading = false) }
        }
    }

    fun selectLoginOption(position: Int) {
        // Positions outside the list are ignored. A chosen option takes precedence over the
        // library for both the URL and the login type.
        val option = _state.value.loginOptions.getOrNull(position) ?: return
        _state.update { it.copy(selectedLoginOption = option) }
    }

    /** Opens the chosen login option's page (or the library's) for signing in or up on the web. */
    fun launchExternalLogin() {
        // The option's URL wins. With no option chosen, the library's URL is used.
        val url = _state.value.selectedLoginOption?.url ?: _state.value.selectedLibrary?.url
        // A null or empty URL posts no event.
        if (!url.isNullOrEmpty()) _teaserUrlEvent.value = Event(url)
    }

    /** The web login came back to the app with [uri]: its parameters sign the patron in. */
    fun externalLogin(uri: Uri) = login(_state.value.selectedLoginOption?.type ?: loginType(), uri.toString(), null)

    /**
     * getResult throws ApiException when sign-in failed, and its message is shown as the error. On
     * success, the account's ID token (which may be null) goes to login with the library's URL, or
     * an empty one when no library is chosen.
     */
    fun handleSignInGoogle(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            login(_state.value.selectedLoginOption?.type ?: loginType(), _state.value.selectedLibrary?.url.orEmpty(), account.idToken)
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.localizedMessage) }
        }
    }

    fun onNavigationDone() {
        // Resets to the default Navigation (NONE with an empty url).
        _navigationState.value = Navigation()
    }

    /**
     * The library's login type, or empty when no library is chosen.
     */
    private fun loginType() = _state.value.selectedLibrary?.loginType.orEmpty()

    private fun login(loginType: String, url: String, jwt: String?) {
        // Clears any earlier error so a retry starts without the old message, and shows loading.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Success moves navigation to MAIN. On failure the exception's localized message,
            // which can be null, becomes the error.
            runCatching { dataSource.loginExternal(loginType, url, jwt) }
                .onSuccess { _navigationState.value = Navigation(NavigationDestination.MAIN) }
                .onFailure { error -> _state.update { it.copy(error = error.localizedMessage) } }
            // Loading ends after either outcome.
            _state.update { it.copy(loading = false) }
        }
    }
}
