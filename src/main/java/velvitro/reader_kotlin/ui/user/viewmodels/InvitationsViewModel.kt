/*
 * Drives the invitations screen from DataSource and the adapter. loadData fetches the sent
 * invitations into the adapter. The adapter is handed forwardInvitation and onEmailsChanged as
 * callbacks, and confirm sends the new emails and then reloads. The limit set by setMaxInvitations
 * decides both whether the form shows and whether another email field may be added, so it has to
 * be set before loadData completes. Results of sends and forwards reach the view as Event values.
 */
package velvitro.reader_kotlin.ui.user.viewmodels

import adapters.InvitationsAdapter
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import configuration.ConfigurationRepository
import configuration.CustomerType
import event.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import remote.DataSource
import utils.ValidationUtils

/** The patron's guests: the invitations sent, new ones up to the library's limit, and sending one again. */
class InvitationsViewModel(
    private val dataSource: DataSource,
    private val configurationRepository: ConfigurationRepository,
) : ViewModel() {

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        object Form : UiState()
        object Empty : UiState()
        object Error : UiState()
    }

    private val _viewState = MutableStateFlow<UiState>(UiState.Idle)
    val viewState: StateFlow<UiState> = _viewState

    /**
     * Stays at zero until setMaxInvitations runs; at zero, loadData shows Empty and the add button
     * stays hidden.
     */
    private var maxInvitations = 0

    val adapter = InvitationsAdapter(::forwardInvitation, ::onEmailsChanged)

    private val _visibilityAddEmail = MutableLiveData(View.GONE)
    val visibilityAddEmail: LiveData<Int> = _visibilityAddEmail

    private val _confirmButtonEnabled = MutableLiveData(false)
    val confirmButtonEnabled: LiveData<Boolean> = _confirmButtonEnabled

    private val _showForwardInvitationOk = MutableLiveData<Event<Boolean>>()
    val showForwardInvitationOk: LiveData<Event<Boolean>> = _showForwardInvitationOk
    private val _showForwardInvitationError = MutableLiveData<Event<Boolean>>()
    val showForwardInvitationError: LiveData<Event<Boolean>> = _showForwardInvitationError
    private val _showInvitationSentOk = MutableLiveData<Event<Boolean>>()
    val showInvitationSentOk: LiveData<Event<Boolean>> = _showInvitationSentOk
    private val _showInvitationSentError = MutableLiveData<Event<Boolean>>()
    val showInvitationSentError: LiveData<Event<Boolean>> = _showInvitationSentError
    private val _onClickBack = MutableLiveData<Event<Unit>>()
    val onClickBack: LiveData<Event<Unit>> = _onClickBack

    fun isSchool() = CustomerType.fromKey(configurationRepository.get()?.customer?.type) == CustomerType.SCHOOL

    /**
     * Zero when there is no configuration or it has no limit.
     */
    fun getMaxNumberInvitations() = configurationRepository.get()?.maxInvitations ?: 0

    fun setMaxInvitations(max: Int) {
        maxInvitations = max
        updateAddEmail()
    }

    fun loadData() {
        viewModelScope.launch {
            _viewState.value = UiState.Loading
            runCatching { dataSource.getInvitations() }
                .onSuccess { invitations ->
                    adapter.setInvitations(invitations)
                    updateAddEmail()
                    // A limit of 0 or less shows Empty even when invitations were loaded.
                    _viewState.value = if (maxInvitations > 0) UiState.Form else UiState.Empty
                }
                .onFailure { _viewState.value = UiState.Error }
        }
    }

    fun addEmail() {
        // Adds a field only below the limit: with a limit of 3 and a count of 2, one more is added
        // and the add button then hides.
        if (adapter.totalCount < maxInvitations) adapter.addEmailField()
        updateAddEmail()
    }

    fun onClickConfirm() {
        val emails = adapter.newEmails
        // With no new emails, nothing is sent and no event fires.
        if (emails.isEmpty()) return
        viewModelScope.launch {
            runCatching { dataSource.sendInvitations(emails) }
                .onSuccess {
                    _showInvitationSentOk.value = Event(true)
                    // Reloading puts the screen back through Loading and refills the adapter from
                    // the server.
                    loadData()
                }
                .onFailure { _showInvitationSentError.value = Event(true) }
        }
    }

    fun onClickCancel() {
        _onClickBack.value = Event(Unit)
    }

    private fun forwardInvitation(invitation: invitations.Invitation) {
        viewModelScope.launch {
            // A failed call counts as not forwarded, so exactly one of the two events fires either
            // way.
            val forwarded = runCatching { dataSource.forwardInvitation(invitation.id) }.getOrDefault(false)
            if (forwarded) _showForwardInvitationOk.value = Event(true)
            else _showForwardInvitationError.value = Event(true)
        }
    }

    private fun onEmailsChanged(emails: List<String>) {
        // Confirm is enabled only when there is at least one email and all of them pass the email
        // check; a single bad address disables it.
        _confirmButtonEnabled.value = emails.isNotEmpty() && emails.all { ValidationUtils.isValidEmail(it) }
    }

    private fun updateAddEmail() {
        // The add button is visible while the adapter's totalCount is below the limit and gone
        // once the limit is reached.
        _visibilityAddEmail.value = if (adapter.totalCount < maxInvitations) View.VISIBLE else View.GONE
    }
}
