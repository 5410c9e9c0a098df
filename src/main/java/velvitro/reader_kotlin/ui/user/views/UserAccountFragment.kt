/*
 * Shows the signed-in user's account screen: name, last-access text, a photo, and a menu whose
 * clicks arrive from the activity-scoped view model as one-shot events carrying an AccountMenuItem
 * id. onCreateView inflates the binding, passes the fragment arguments to the view model, attaches
 * its menu adapter and only then registers the observers, so binding exists before any observer
 * fires. Each menu id leads to an analytics event, a navigation action or a confirmation dialog,
 * and several of them first pass through runIfOnline. Photo changes go through PhotoPickerDialog,
 * whose callbacks launch camera or gallery intents through pictureLauncher, while logout hands
 * this fragment to the view model as a UserAccountListener.
 */
package velvitro.reader_kotlin.ui.user.views

import am.UserAccountListener
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import av.Analytics
import bq.PhotoPickerDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import es.velvitro.odiloapp.R
import es.velvitro.odiloapp.databinding.UserAccountBinding
import kotlinx.coroutines.launch
import mp.isTablet
import mr.visibleIf
import velvitro.reader_kotlin.ui.splash.views.SplashActivity
import velvitro.reader_kotlin.ui.user.viewmodels.UserAccountViewModel
import velvitro.reader_kotlin.ui.usergroups.models.UserGroupsUi
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import rm.PictureIntentBuilder
import rr.BaseFragment
import wp.isInternetAvailable
import zu.clientInfo

/**
 * Implements UserAccountListener so that logOut can receive this fragment as its listener, and
 * PhotoPickerDialog.Listener so the picker dialog can trigger the gallery, camera or delete
 * actions below.
 */
class UserAccountFragment : BaseFragment(),
    UserAccountListener, PhotoPickerDialog.Listener {

    /**
     * Scoped to the host activity rather than the fragment, so its state outlives the view being
     * destroyed and rebuilt in onConfigurationChanged.
     */
    private val viewModel: UserAccountViewModel by activityViewModel()
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException,
     * and after a detach and attach it refers to the newly inflated layout.
     */
    private lateinit var binding: UserAccountBinding
    private val analytics: Analytics by inject()
    private lateinit var rootView: View
    /**
     * Created on the first photo tap and reused afterwards, so repeated taps show the same dialog
     * instance with this fragment as its listener.
     */
    private var photoPickerDialog: PhotoPickerDialog? = null

    /*
       Launcher used to pick a photo with gallery app or taking a photo with camera app.
       Additionally, this is the observer of the return of selected photo.
       */
    private val pictureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Registered as a property initializer because the activity result API requires
        // registration before the fragment is started; registering later, such as in a click
        // handler, throws IllegalStateException. Results of both camera and gallery launches
        // arrive here.
        handlePictureResult(it)
    }

    /**
     * Only the forbidden-format code gets a reaction; every other result code, including a
     * successful pick, is ignored here.
     */
    private fun handlePictureResult(result: ActivityResult) {
        // 33 is returned when the chosen image format is forbidden
        if (result.b() == 33) {
            showForbiddenImageError()
        }
    }

    /**
     * Set up the user photo click listener and the observers of the view model, including the
     * events for the case in which an item in the menu list has been clicked.
     */
    private fun setupObservers() {

        binding.userPhoto.setOnClickListener { onUserPhotoClick() }

        // Observed with viewLifecycleOwner so the observer is removed when the view is destroyed.
        // The ?.let runs only when contentIfNotHandled yields a non-null id, and ids that match no
        // branch, such as RESET_PASS or DEFAULT, pass through the when with no effect.
        viewModel.navigateToInvitations.observe(viewLifecycleOwner) { menuItemEvent ->
            menuItemEvent.contentIfNotHandled?.let { menuItemId ->
                when (menuItemId) {
                    AccountMenuItem.EDIT_PROFILE.id -> {
                        analytics.trackEvent("EVENT_EDIT_DATA")
                        findNavController()
                            .navigate(
                                UserAccountFragmentDirections
                                    .toEditProfile()
                            )
                    }
                    AccountMenuItem.VIRTUAL_CARD.id -> {
                        analytics.trackEvent("EVENT_VIRTUAL_CARD")
                        findNavController()
                            .navigate(UserAccountFragmentDirections
                                .toVirtualCard()
                            )
                    }
                    // The analytics event is recorded before the connectivity check, so it is
                    // tracked even when offline and the navigation is skipped.
                    AccountMenuItem.CHANGE_PASS.id -> {
                        analytics.trackEvent("EVENT_EDIT_PASSWORD")
                        runIfOnline { navigateToChangePassword() }
                    }
                    // No analytics event is tracked for deletion; when offline the user gets the
                    // no-internet dialog instead of the confirmation.
                    AccountMenuItem.DELETE_ACCOUNT.id -> {
                        runIfOnline {
                            confirmDeleteAccount()
                        }
                    }
                    AccountMenuItem.VIRTUAL_CARD.id -> {
                        findNavController()
                            .navigate(UserAccountFragmentDirections.toVirtualCard())
                    }
                    // The view model's userGroups is read at the moment of the click and passed as
                    // the navigation argument.
                    AccountMenuItem.USER_GROUPS.id -> {
                        runIfOnline {
                            findNavController()
                                .navigate(
                                    UserAccountFragmentDirections.toUserGroups(
                                        viewModel.userGroups
                                    )
                                )
                        }
                    }
                    // Unlike the password branch, the analytics event sits inside runIfOnline
                    // here, so it is only tracked when a connection is available.
                    AccountMenuItem.INVITATIONS.id -> {
                        runIfOnline {
                            analytics.trackEvent("EVENT_GUESTS_SECTION")
                            findNavController()
                                .navigate(
                                    UserAccountFragmentDirections.toInvitations()
                                )
                        }
                    }
                    // Logout needs connectivity, then goes through requestLogout to the
                    // confirmation dialog.
                    AccountMenuItem.LOGOUT.id -> runIfOnline { requestLogout() }
                }
            }
        }

        // Maps the view states onto the progress bar. INVISIBLE rather than GONE keeps the bar's
        // layout space, so the surrounding views do not shift.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                UserAccountViewModel.ViewState.Loading ->
                    binding.progressBar.visibility = View.VISIBLE
                UserAccountViewModel.ViewState.Idle ->
                    binding.progressBar.visibility = View.INVISIBLE
                is UserAccountViewModel.ViewState.Error -> {
                    binding.progressBar.visibility = View.INVISIBLE
                    // Session expiry takes priority over any message and restarts at the splash
                    // screen; otherwise the server message is shown if present, else the generic
                    // error string.
                    if (viewState.isSessionExpired) {
                        // navigate to splash
                        navigateToSplash()
                    } else if (viewState.errorMessage != null) {
                        showError(viewState.errorMessage)
                    } else {
                        showErrorMessage(R.string.REUSABLE_KEY_GENERIC_ERROR)
                    }
                }

            }
        }

        // A true value reloads the photo view through hideLoading; a false value or a null from
        // contentIfNotHandled does nothing.
        viewModel.loadUserPhoto.observe(viewLifecycleOwner) { loadEvent ->
            loadEvent.contentIfNotHandled?.let { load ->
                if (load) hideLoading()
            }
        }

        viewModel.userName.observe(viewLifecycleOwner) {
            binding.userName.text = it
        }

        viewModel.lastLogin.observe(viewLifecycleOwner) {
            // The last-login value fills the placeholder in STRING_INFO_LAST_ACCESS. Whether that
            // line is visible at all is set once in onCreateView from visibilityLastLogin.
            binding.lastAccess.text = resources.getString(R.string.STRING_INFO_LAST_ACCESS, it)
        }
    }

    private fun onUserPhotoClick() {
        analytics.trackEvent("ACCOUNT_BUTTON_USER_PHOTO")
        showPhotoPicker()
    }

    /**
     * Set the layout manager for the menu list.
     */
    private fun setupMenuList() {
        binding.menuList.layoutManager = LinearLayoutManager(context)
    }

    /**
     * Navigate to the Change Password fragment.
     */
    private fun navigateToChangePassword() {
        findNavController()
            .navigate(UserAccountFragmentDirections.toChangePassword())
    }

    /**
     * Gate for actions that need the network: without a connection the action is dropped, not
     * queued, and the no-internet dialog is shown instead.
     */
    private fun runIfOnline(action: () -> Unit) {
        if (!isInternetAvailable()) {
            showNoInternetError()
            return
        }
        action()
    }

    /**
     * Confirm delete account view. A dialog to confirm the account deletion is shown.
     */
    private fun confirmDeleteAccount() {
        runWhenVisible { showDeleteAccountDialog() }
    }

    private fun showDeleteAccountDialog() {
        // Only the confirm button acts, passing client info built from the current context to
        // deleteAccount; cancel has an empty listener.
        showTwoChoiceDialog(
            title = R.string.USER_DELETE_ACCOUNT,
            description = R.string.USER_DELETE_ACCOUNT_CONFIRMATION,
            confirmText = R.string.REUSABLE_KEY_DELETE,
            confirmListener = {
                viewModel.deleteAccount(requireContext().clientInfo())
            },
            cancelText = R.string.REUSABLE_KEY_CANCEL,
            cancelListener = { }
        )
    }

    /**
     * Show dialog of confirmation.
     */
    private fun showLogoutDialog() {
        // On confirm, the view model receives this fragment as its UserAccountListener, the tablet
        // flag, the app colour and the context, so it can call the listener overrides further
        // down.
        showTwoChoiceDialog(
            title = R.string.LOGOUT_BUTTON,
            description = R.string.LOGOUT_BUTTON_ALERT,
            confirmText = R.string.LOGOUT_BUTTON,
            confirmListener = {
                viewModel.logOut(
                    this,
                    isTablet(requireContext()),
                    resources.getColor(R.color.app_color),
                    requireContext()
                )
            },
            cancelText = R.string.REUSABLE_KEY_CANCEL,
            cancelListener = { }
        )
    }

    private fun showNoInternetError() {
        runWhenVisible { showNoInternetDialog() }
    }

    private fun showNoInternetDialog() {
        showErrorDialog(
            title = R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION,
            description = R.string.STRING_ERROR_LABEL_NO_INTERNET_CONNECTION_FUNCTIONALITY,
            confirmListener = { },
            confirmText = R.string.REUSABLE_KEY_ACCEPT
        )
    }

    /**
     * Show error message dialog that the picture was forbidden due to the wrong image format set.
     */
    private fun showForbiddenImageError() {
        showError(resources.getString(R.string.ERROR_FORBIDDEN_IMAGE_FORMAT))
    }

    /**
     * Navigate to splash activity in a new task and finish the current activity.
     */
    fun navigateToSplash() {
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task before the
        // splash screen starts, so Back cannot return to this screen.
        val intent = Intent(context, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.action = SplashActivity.getRestartAction()
        startActivity(intent)
        // The safe call skips finish when the fragment is no longer attached to an activity.
        activity?.finish()
    }

    /**
     * Event to open gallery app to pick a photo. Callback used in the photo picker dialog.
     */
    override fun openGallery() {
        analytics.trackEvent("EVENT_EDIT_PHOTO_GALLERY")
        // Requires the host context to be an AppCompatActivity; otherwise the cast throws
        // ClassCastException before anything is launched.
        pictureLauncher.launch(
            PictureIntentBuilder(
                requireContext() as AppCompatActivity,
                "action.picture.view.from.gallery"
            ).build()
        )
    }

    /**
     * Event to open camera app to take a photo. Callback used in the photo picker dialog.
     */
    override fun openCamera() {
        analytics.trackEvent("EVENT_EDIT_PHOTO_CAMERA")
        pictureLauncher.launch(
            PictureIntentBuilder(
                requireContext() as AppCompatActivity,
                "action.picture.view.from.camera"
            ).build()
        )
    }

    /**
     * Event to delete user photo in case it already has one. Callback used in the photo picker
     * dialog.
     */
    override fun deletePhoto() {
        analytics.trackEvent("EVENT_DELETE_PHOTO")
        // Unlike the menu actions, this call makes no connectivity check first.
        viewModel.deleteUserPhoto()
    }

    /**
     * Show the photo picker dialog to open camera or gallery app.
     */
    fun showPhotoPicker() {

        // Creating the dialog only when it is null keeps one instance for this fragment object;
        // showing it with childFragmentManager ties the dialog to this fragment.
        if (photoPickerDialog == null) {
            photoPickerDialog = PhotoPickerDialog(this)
        }

        photoPickerDialog?.show(childFragmentManager)
    }

    /**
     * Show the logout confirmation dialog once the fragment is visible.
     */
    fun requestLogout() {
        runWhenVisible { showLogoutDialog() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).setSupportActionBar(binding.toolbarContainer.toolbar)
        setupToolbar(getString(R.string.ACCOUNT_TITLE), true)
        setupMenuList()
        binding.userPhoto.reload()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the user photo whenever the fragment resumes, such as on return from the camera
        // or gallery activity.
        hideLoading()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Detaching destroys the fragment's view and attaching creates it again through
        // onCreateView, so the layout is rebuilt for the new configuration while the
        // activity-scoped view model keeps its data. The two transactions are committed in this
        // order.
        parentFragmentManager.beginTransaction().detach(this).commit()
        parentFragmentManager.beginTransaction().attach(this).commit()
    }

    override fun hideLoading() {
        binding.userPhoto.reload()
    }

    override fun navigateToSplashScreen() {
        navigateToSplash()
    }

    override fun popBackStack() {
        navigateBack()
    }

    override fun showLogOutMessageError() {
        // Launched in lifecycleScope, which runs on the main thread and is cancelled when the
        // fragment is destroyed; isAdded is checked again so the message is skipped once the
        // fragment has left its activity.
        lifecycleScope.launch {
            if (isAdded) showError(requireContext().getString(R.string.LOGOUT_ERROR_NO_INTERNET))
        }
    }

    override fun showLogoutConfirmation() {
        // Both checks skip the dialog when the fragment is not attached, where getString would
        // throw.
        if (isAdded && context != null) {
            showConfirmationDialog(
                title = getString(R.string.LOGOUT_BUTTON),
                description = getString(R.string.LOGIN_CLOSING_SESSION)
            )
        }
    }

    override fun signOutOfGoogle() {
        // Signs out only when the Google OAuth login resource is enabled and a Google account is
        // currently signed in; in every other case nothing happens.
        if (resources.getBoolean(R.bool.hasOauthLoginWithGoogle) &&
            GoogleSignIn.getLastSignedInAccount(
                requireActivity()
            ) != null
        ) {
            val clientId = getString(R.string.oauth_client_id)
            // The options request the email, an ID token and a server auth code with the same
            // client id, and the client built from them is used only for signOut.
            val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestEmail()
                .requestIdToken(clientId)
                .requestServerAuthCode(getString(R.string.oauth_client_id))
                .build()
            val mGoogleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(
                requireActivity(),
                gso
            )
            mGoogleSignInClient.signOut()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = UserAccountBinding.inflate(inflater, container, false)
        rootView = binding.root
        // Without arguments, loadData is not called. With arguments, a missing SHOW_GROUP reads as
        // false and a missing AVAILABLE_GROUPS as null.
        arguments?.let {
            viewModel.loadData(
                it.getBoolean(SHOW_GROUP),
                it.getParcelable<UserGroupsUi>(AVAILABLE_GROUPS)
            )
        }
        // The adapter and the last-access visibility are set before setupObservers, so the first
        // emitted values land on a fully configured view.
        binding.menuList.adapter = viewModel.getAdapterMenu()
        binding.lastAccess.visibleIf(viewModel.visibilityLastLogin)
        setupObservers()
        return rootView
    }

    /**
     * Enum to provide the items of Account Menu to be shown in the user account fragment.
     * The identifier (int value) is internal and is used only to perform the different actions when
     * one of the items is selected.
     */
    enum class AccountMenuItem(val id: Int) {
        /**
         * The ids are compared with the payload of navigateToInvitations events in setupObservers.
         * They do not follow declaration order, and each is distinct.
         */
        CHANGE_PASS(3),
        RESET_PASS(2),
        EDIT_PROFILE(1),
        VIRTUAL_CARD(4),
        LOGOUT(8),
        INVITATIONS(6),
        DELETE_ACCOUNT(9),
        USER_GROUPS(11),
        DEFAULT(0),
        ;

        companion object
    }

    companion object {
        /**
         * Bundle keys read in onCreateView for the group flag and the parcelable UserGroupsUi.
         */
        private const val AVAILABLE_GROUPS = "available_groups"
        private const val SHOW_GROUP = "show_group"
    }
}
