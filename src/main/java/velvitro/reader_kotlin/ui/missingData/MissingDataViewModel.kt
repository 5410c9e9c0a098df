/*
 * Drives a form that collects whatever account data is still missing. onCreate loads the
 * configuration and builds the state that decides which of the password, email and terms sections
 * are shown. onSend checks only the shown sections, then either submits the data or sets error
 * flags. onTermsCheckBoxChanged records the checkbox. All three share one state flow, so onCreate
 * should run first: each configuration emission replaces the whole state, which drops any error
 * flags or checkbox value set before it.
 */
package velvitro.reader_kotlin.ui.missingData

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cp.SendMissingDataUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lo.GetConfigurationUseCase
import mp.InputValidator
import velvitro.reader_kotlin.ui.main.MainViewModel

class MissingDataViewModel(
    private val getConfigurationUseCase: GetConfigurationUseCase,
    private val sendMissingDataUseCase: SendMissingDataUseCase
) : ViewModel() {

    data class UIState(
        val showPasswordFields: Boolean = false,
        val showEmailFields: Boolean = false,
        val showTermsAndConditionFields: Boolean = false,
        val invalidPassword: Boolean = false,
        val differentPasswords: Boolean = false,
        val invalidEmail: Boolean = false,
        val termsError: Boolean = false,
        val loading: Boolean = false,
        val finished: Boolean = false,
        val termsChecked: Boolean = false,
        val urlPrivacy: String = "",
        val urlTerms: String = ""
    )

    private val _state = MutableStateFlow(UIState())
    val state = _state.asStateFlow()

    fun onCreate(missingData: MainViewModel.MissingData) {
        viewModelScope.launch {
            // Each emitted configuration rebuilds UIState from defaults. A null configuration
            // leaves both URLs empty.
            getConfigurationUseCase.execute().collect { configuration ->
                _state.value = UIState(
                    showPasswordFields = missingData.password,
                    showEmailFields = missingData.email,
                    showTermsAndConditionFields = missingData.termsAndConditions,
                    urlPrivacy = configuration?.urlPrivacy ?: "",
                    urlTerms = configuration?.urlTerms ?: ""
                )
            }
        }
    }

    fun onSend(
        id: String,
        password: String,
        repeatPassword: String
    ) {
        // A check passes automatically when its section is hidden. For example, with
        // showPasswordFields false, an empty password still counts as valid.
        val validPassword = InputValidator.isValidPassword(password) || !_state.value.showPasswordFields
        // This value is true when the two entries match or the fields are hidden. The error flag
        // below stores its negation.
        val differentPasswords = password == repeatPassword || !_state.value.showPasswordFields
        val validEmail = InputValidator.isValidEmail(id) || !_state.value.showEmailFields
        val validTerms = _state.value.termsChecked || !_state.value.showTermsAndConditionFields
        if (validEmail && validPassword && differentPasswords && validTerms) {
            viewModelScope.launch {
                _state.update { it.copy(loading = true) }
                // Each value the send flow emits sets finished, and the emitted value itself is
                // ignored.
                sendMissingDataUseCase.execute(password, id, true).collect {
                    _state.update { it.copy(finished = true) }
                }
            }
        } else {
            // All four flags are written together. Errors corrected since the last attempt are
            // cleared and the ones still failing are set.
            _state.update {
                it.copy(
                    invalidPassword = !validPassword,
                    differentPasswords = !differentPasswords,
                    invalidEmail = !validEmail,
                    termsError = !validTerms
                )
            }
        }
    }

    fun onTermsCheckBoxChanged(checked: Boolean) {
        // termsError is left unchanged until the next onSend recomputes it.
        _state.update { it.copy(termsChecked = checked) }
    }
}
