/*
 * Drives a password-recovery screen. initView reads the configuration and may publish a custom
 * message through LiveData. sendRecoverPass runs the recovery use case as a Flow inside the
 * view-model's coroutine scope and turns its start, each emission and any failure into ViewState
 * values, exposed as a StateFlow that begins at Normal.
 */
package velvitro.reader_kotlin.ui.recoverPassword.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import analytics.Analytics
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import velvitro.reader.data.exceptions.TooManyRequestException
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import org.koin.core.component.inject
import repository.ConfigurationRepository
import usecases.SendRecoverPass

class RecoverPasswordViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val sendRecoverPass: SendRecoverPass,
    private val getConfiguration: ConfigurationRepository
) : ScopedViewModel(uiDispatcher) {

    /**
     * Koin resolves this lazily, on first access.
     */
    val analytics: Analytics by inject()

    /**
     * Stays without a value unless initView finds custom text that is enabled and non-empty.
     */
    private val _customTextMessage = MutableLiveData<String?>()
    val customTextMessage: LiveData<String?> get() = _customTextMessage

    sealed class ViewState {
        data object Loading : ViewState()
        data object RequestSuccess : ViewState()
        data class RequestFailure(val error: String?) : ViewState()
        data object Normal : ViewState()
        data object TooManyRequest: ViewState()
    }


    private val _viewState: MutableStateFlow<ViewState> = MutableStateFlow(ViewState.Normal)
    val viewState: StateFlow<ViewState> get() = _viewState



    fun initView() {
        // If get() returns null, custom text is disabled, or the text has length 0, the message is
        // left unchanged.
        var customText = getConfiguration.get()
        if(customText != null){
            if(customText.isCustomTextEnabled() && customText.customText().length > 0){
                _customTextMessage.value = customText.customText()
            }
        }
    }

    /**
     * A null or empty id ends the job at once, with no analytics event and no state change.
     */
    fun sendRecoverPass(userID: String?): Job = launch {
        if (userID == null || userID.isEmpty()) return@launch

        analytics.trackEvent("EVENT_RESET_PASSWORD")

        // onStart sets Loading before the use case runs. catch only handles errors from upstream,
        // so an exception thrown inside collect is not turned into a failure state.
        sendRecoverPass.execute(userID)
            .onStart { _viewState.value = ViewState.Loading }
            .catch { error ->
                if (error is TooManyRequestException) {
                    _viewState.value = ViewState.TooManyRequest
                } else {
                    // Without a connection the error message is left empty
                    if (isConnectionAvailable()) {
                        _viewState.value = ViewState.RequestFailure(error.localizedMessage)
                    } else {
                        _viewState.value = ViewState.RequestFailure("")
                    }
                }

            }
            .collect {
                // Repeated emissions set an equal value, which StateFlow conflates, so observers
                // see RequestSuccess once.
                _viewState.value = ViewState.RequestSuccess
            }
    }

}
