/*
 * Lets the user change their password. Three masked inputs get live checks on the new and confirm
 * fields. Save hands all three values, plus the "currentPass" argument, to
 * ChangePasswordViewModel. The fragment collects the view model's stateUI flow while started and
 * sends each StateUi to loading, success or error handling. On Confirmed it stores the new
 * password through LocalFileDataSource, shows a success dialog, clears the fields and either
 * navigates away via Navigator (when inLogin is true) or goes back; Cancel logs an analytics event
 * and goes back.
 */
package velvitro.reader_kotlin.ui.changepassword.views

import analytics.Analytics
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import data.LocalFileDataSource
import es.velvitro.odiloapp.databinding.FragmentChangePasswordBinding
import navigation.Navigator
import velvitro.reader_kotlin.ui.changepassword.viewmodels.ChangePasswordViewModel
import velvitro.reader_kotlin.ui.changepassword.viewmodels.ChangePasswordViewModel.ErrorState
import velvitro.reader_kotlin.ui.changepassword.viewmodels.ChangePasswordViewModel.StateUi
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent
import utils.ActivityUtils
import utils.ValidationUtils
import viewutils.ViewUtils

class ChangePasswordFragment : BaseFragment() {

    companion object {
        /**
         * Packs both values into the fragment's arguments. "inLogin" is later read with a false
         * default in the success dialog callback. "currentPass" may be null and is passed
         * unchanged to savePassword.
         */
        fun newInstance(inLogin: Boolean, currentPass: String?): ChangePasswordFragment {
            return ChangePasswordFragment().apply {
                arguments = bundleOf(
                    "inLogin" to inLogin,
                    "currentPass" to currentPass
                )
            }
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws through !!
     * outside that window, so any callback that reads it must run while the view exists.
     */
    private var _binding: FragmentChangePasswordBinding? = null
    private val binding: FragmentChangePasswordBinding
        get() = _binding!!

    private val viewModel: ChangePasswordViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentChangePasswordBinding.inflate(inflater, container, false)
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.settingsHeader.tbSettings)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle(getString(es.velvitro.odiloapp.R.string.STRING_USER_CONTRASENNA))
        setupInputs()
        observeViewModel()
    }

    private fun setupInputs() {
        binding.run {
            changePasswordView.run {
                // All three fields share the same PasswordTransformationMethod instance, so their
                // contents are masked.
                editCurrentPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                editNewPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                editConfirmNewPassword.transformationMethod = PasswordTransformationMethod.getInstance()

                // Checks the new password on every keystroke rather than on submit.
                editNewPassword.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        checkNewPassword(s.toString())
                    }

                    override fun afterTextChanged(s: Editable?) {}
                })

                // The confirm check only runs when this field changes, so editing the new password
                // afterwards does not re-run the mismatch test.
                editConfirmNewPassword.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        checkConfirmPassword(s.toString())
                    }

                    override fun afterTextChanged(s: Editable?) {}
                })

                btnSaveEditPassword.setOnClickListener { onSaveClick(it) }
                btnCancelEditPassword.setOnClickListener { onCancelClick(it) }
            }
        }
    }

    private fun onSaveClick(view: View) {
        binding.run {
            with(viewModel) {
                // Field validation is left to the view model here. The current-password argument
                // is read with a null default, so a fragment built without it passes null.
                savePassword(
                    changePasswordView.editCurrentPassword.text.toString(),
                    changePasswordView.editNewPassword.text.toString(),
                    changePasswordView.editConfirmNewPassword.text.toString(),
                    arguments?.getString("currentPass", null)
                )
            }
        }
    }

    private fun onCancelClick(view: View) {
        onCancelEditPassword()
    }

    private fun observeViewModel() {
        // The collecting coroutine is suspended while the view lifecycle is below STARTED and
        // cancelled when the view is destroyed. As a result, updateUi never touches a cleared
        // binding.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.stateUI.collect { state ->
                updateUi(state)
            }
        }
    }

    private fun checkNewPassword(newPassword: String) {
        with(binding.changePasswordView) {
            // An empty field clears the error instead of flagging it. For example, "" goes to the
            // else branch, while a non-empty string rejected by ValidationUtils.isValidPassword
            // sets both the layout error and the field's format message.
            if (!ValidationUtils.isValidPassword(newPassword) && newPassword.isNotEmpty()) {
                tilNewPassword.error = tilConfirmPassword.hint
                editNewPassword.error =
                    getString(es.velvitro.odiloapp.R.string.SIGNUP_PASS_NOT_VALID_FORMAT)
            } else {
                editNewPassword.error = null
                tilNewPassword.error = null
            }
        }
    }

    private fun checkConfirmPassword(confirmPassword: String) {
        with(binding.changePasswordView) {
            // For example, new "abc1" with confirm "abc" shows the mismatch, while an empty
            // confirm clears any error even if the new password is non-empty.
            if (confirmPassword.isNotEmpty() && editNewPassword.text.toString() != confirmPassword) {
                tilConfirmPassword.error = tilConfirmPassword.hint
                editConfirmNewPassword.error =
                    getString(es.velvitro.odiloapp.R.string.STRING_ERROR_MESSAGE_DIALOG_PASSWORD_MISMATCH)
            } else {
                editConfirmNewPassword.error = null
                tilConfirmPassword.error = null
            }
        }
    }

    private fun updateUi(state: StateUi) {
        // Idle hides the loader and Loading shows it. Confirmed runs the success path, Error maps
        // to a fixed string per ErrorState, and Message shows the text carried by the state.
        when (state) {
            StateUi.Idle -> hideLoading()
            StateUi.Loading -> showLoading()
            StateUi.Confirmed -> onConfirmClicked()
            is StateUi.Error -> showErrorState(state.error)
            is StateUi.Message -> showErrorMessage(state.message)
        }
    }

    override fun showLoading() {
        binding.run {
            ViewUtils.visible(loadingView)
        }
    }

    override fun hideLoading() {
        binding.run {
            // The keyboard is dismissed on every hide, so Idle, all error paths and the success
            // path close it.
            ActivityUtils.hideKeyboard(requireActivity() as AppCompatActivity)
            ViewUtils.gone(loadingView)
        }
    }

    private fun onConfirmClicked() {
        hideLoading()
        // The Analytics instance is resolved lazily through Koin inside each handler rather than
        // held as a field.
        val analyticsFBTracker: Analytics by inject()
        analyticsFBTracker.trackEvent("EVENT_EDIT_PASSWORD_CONFIRM")
        onPasswordChanged()
    }

    private fun onCancelEditPassword() {
        val analyticsFBTracker: Analytics by inject()
        analyticsFBTracker.trackEvent("EVENT_EDIT_PASSWORD_CANCEL")
        activity?.onBackPressed()
    }

    private fun onPasswordChanged() {
        binding.run {
            hideLoading()
            // The new password is persisted before the dialog opens. Order matters here because
            // the dialog callback empties the fields, after which the text would be gone.
            changePasswordView.editNewPassword.text?.let {
                val storage =
                    KoinJavaComponent.inject<LocalFileDataSource>(LocalFileDataSource::class.java).value
                storage.savePassword(changePasswordView.editNewPassword.text.toString())
            }
            showDialog(
                es.velvitro.odiloapp.R.string.ALERT_TITLE_ATTENTION,
                es.velvitro.odiloapp.R.string.USER_DATA_SUCCESS_MESSAGE,
                es.velvitro.odiloapp.R.string.REUSABLE_KEY_ACCEPT
            ) {
                // This runs when the accept button is pressed. Setting each field to "" also fires
                // the text watchers with empty text, which takes their else branches and clears
                // the field errors.
                with(binding.changePasswordView) {
                    tilNewPassword.isErrorEnabled = false
                    editConfirmNewPassword.setText("")
                    editNewPassword.setText("")
                    editCurrentPassword.setText("")
                }

                // Only a fragment created with inLogin true starts the Navigator flow and finishes
                // the host activity. The onBackPressed call below runs in both cases.
                if (arguments?.getBoolean("inLogin", false) == true) {
                    Navigator(requireActivity()).navigate()
                    requireActivity().finish()
                }

                activity?.onBackPressed()
            }
        }
    }

    private fun showErrorState(message: ErrorState) {
        hideLoading()

        // Each of the four ErrorState cases maps to one string resource shown through showMessage,
        // after the loader is hidden.
        when (message) {
            ErrorState.EmptyPassword -> showEmptyPasswordError()
            ErrorState.InvalidFormat -> showInvalidFormatError()
            ErrorState.ChangeFailed -> showChangeError()
            ErrorState.PasswordMismatch -> showMismatchError()
        }
    }

    override fun showErrorMessage(message: String?) {
        hideLoading()
        // in case the "message" response is empty, we are going to show basic "no connection" error
        if (message.isNullOrEmpty()) {
            showDialog(
                es.velvitro.odiloapp.R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION,
                es.velvitro.odiloapp.R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION_FUNCTIONALITY,
                es.velvitro.odiloapp.R.string.REUSABLE_KEY_ACCEPT, {})
            return
        }
        // The isNullOrEmpty check above smart-casts message to a non-null, non-empty String here.
        showMessage(message)
    }

    private fun showEmptyPasswordError() {
        showMessage(getString(es.velvitro.odiloapp.R.string.STRING_ERROR_MESSAGE_DIALOG_EMPTY_PASSWORD))
    }

    private fun showMismatchError() {
        showMessage(getString(es.velvitro.odiloapp.R.string.STRING_ERROR_MESSAGE_DIALOG_PASSWORD_MISMATCH))
    }

    private fun showChangeError() {
        showMessage(getString(es.velvitro.odiloapp.R.string.USER_DATA_CHANGE_PASSWORD_ERROR))
    }

    private fun showInvalidFormatError() {
        showMessage(getString(es.velvitro.odiloapp.R.string.SIGNUP_PASS_NOT_VALID_FORMAT))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference pairs with the !! getter, so no view objects are held once the
        // fragment's view is gone.
        _binding = null
    }
}
