/*
 * Hosts the sign-in screens and turns view-model events into screen changes, intents and browser
 * tabs. On a fresh start onCreate puts LoginFragment in the container, registers the optional
 * Google sign-in launcher, and, while the activity is started, collects
 * loginViewModel.navigationState, sending each destination to an intent, activity, fragment
 * transaction or browser tab. observeEvents handles one-shot root-status and teaser-URL events and
 * drives in-app update prompts from updateAppViewModel's state flow. onNewIntent feeds incoming
 * URIs back to the view model for external login. URLs open in a custom tab bound to an installed
 * browser, then a default custom tab, then an external browser intent.
 */
package velvitro.reader_kotlin.ui.authentication

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task

import kotlinx.coroutines.launch

import velvitro.reader.domain.configuration.AppIntroPageConf
import velvitro.reader.domain.configuration.Configuration
import velvitro.reader.information.view.intent.InformationIntent
import velvitro.reader.main.view.intents.OpenExternalBrowserIntent
import velvitro.reader.signUp.view.intents.SignUpIntent
import velvitro.reader_kotlin.ui.about.AboutFragment
import velvitro.reader_kotlin.ui.authentication.login.GuestLoginFragment
import velvitro.reader_kotlin.ui.authentication.login.LoginFragment
import velvitro.reader_kotlin.ui.authentication.login.LoginViewModel
import velvitro.reader_kotlin.ui.authentication.login.NavigationDestination
import velvitro.reader_kotlin.ui.authentication.login.SelectLibraryFragment
import velvitro.reader_kotlin.ui.changepassword.views.ChangePasswordFragment
import velvitro.reader.introduction.view.IntroductionActivity
import velvitro.reader_kotlin.ui.update.viewModels.UpdateAppViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.error.ClosedScopeException

import es.velvitro.odiloapp.R

import timber.log.Timber

import zendesk.chat.Chat

import alerts.showAlertDialog
import analytics.AnalyticsTracker
import base.BaseActivity
import deactivate.DeactivateDeviceLauncher
import device.RootStatus
import dialogs.showRootedDeviceDialog
import dialogs.showUpdateReadyDialog
import forgotpassword.ForgotPasswordIntent
import information.InformationType
import keys.AppKeys
import main.MainIntent
import monitoring.AppMonitor
import utils.AppUtils

class AuthenticationActivity : BaseActivity() {

    private val loginViewModel: LoginViewModel by viewModel()
    private val updateAppViewModel: UpdateAppViewModel by viewModel()

    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires. Only RESULT_OK and RESULT_CANCELED are
     * tracked; any other result code records no event.
     */
    private val updateAppLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val analytics: AnalyticsTracker by inject()
        if (result.resultCode == Activity.RESULT_OK) {
            analytics.trackEvent("EVENT_ACCEPT_UPDATE_APP")
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            analytics.trackEvent("EVENT_DISCARD_UPDATE_APP")
        }
    }

    /**
     * Written by the custom tab service connection callbacks: true once a browser's service binds,
     * false when it disconnects.
     */
    private var customTabConnected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        // savedInstanceState is null only on first creation. On recreation the fragment manager
        // restores its own fragments, so replacing the container again would throw away the
        // restored screen. AppMonitor.init also runs only on that first creation.
        savedInstanceState ?: run {
            AppMonitor.init(baseContext)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance())
                .commitNow()
        }

        // Must run inside onCreate, because registerForActivityResult fails once the activity is
        // already STARTED.
        registerGoogleSignIn()
        observeEvents()

        lifecycleScope.launch {
            // Collection starts each time the activity reaches STARTED and is cancelled when it
            // stops, so no navigation runs while the activity is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every handled branch except MAIN and CLOSE_APP calls onNavigationDone after
                // acting, which acknowledges the destination. MAIN and CLOSE_APP finish the
                // activity instead. Unlisted destinations are ignored and left unacknowledged.
                loginViewModel.navigationState.collect { navigation ->
                    when (navigation.destination) {
                        NavigationDestination.SUPPORT_ZENDEKS -> {
                            // Chat is initialised on every support request, just before the chat
                            // opens, using the account key converted to a String.
                            Chat.INSTANCE.init(
                                this@AuthenticationActivity,
                                String(AppKeys.getInstance(this@AuthenticationActivity).zendeskAccountKey),
                            )
                            AppUtils.openZendeskChat(navigation.url, this@AuthenticationActivity)
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.ACCESSIBILITY -> {
                            InformationIntent(this@AuthenticationActivity, InformationType.ACCESSIBILITY).launch()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.ACCESSIBILITY_CERTIFICATE -> {
                            InformationIntent(this@AuthenticationActivity, InformationType.ACCESSIBILITY_CERTIFICATE).launch()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.EXTERNAL_SIGNUP -> {
                            openTeaserUrl(navigation.url)
                            loginViewModel.onNavigationDone()
                        }
                        // navigation.extra is cast with a plain as, so an extra that is not a
                        // Configuration throws ClassCastException here rather than being skipped.
                        NavigationDestination.SIGN_UP -> {
                            SignUpIntent(
                                this@AuthenticationActivity,
                                navigation.url,
                                navigation.extra as Configuration,
                            ).launch()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.EXTERNAL_LOGIN -> {
                            openTeaserUrl(navigation.url)
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.LOGIN_WITH_GOOGLE -> {
                            // googleSignInLauncher stays null when the hasOauthLoginWithGoogle
                            // resource is false. In that case the safe call launches nothing, yet
                            // the navigation is still acknowledged.
                            googleSignInLauncher?.launch(navigation.extra as Intent)
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.FORGOT_PASSWORD -> {
                            ForgotPasswordIntent(this@AuthenticationActivity).launch()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.MALFUNCTION -> {
                            val intent = Intent(this@AuthenticationActivity, IntroductionActivity::class.java)
                            // The extra must be an AppIntroPageConf. The flag on the next line
                            // makes IntroductionActivity receive both the page configuration and
                            // the malfunction marker.
                            intent.putExtra("APP_INTRO_PAGE_CONF", navigation.extra as AppIntroPageConf)
                            intent.putExtra("IS_MALFUNCTION_PAGE", true)
                            startActivity(intent)
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.DEACTIVATE_DEVICE -> {
                            // A new launcher is created and attached for each DEACTIVATE_DEVICE
                            // event, so nothing is kept between requests.
                            val deactivateDeviceLauncher = DeactivateDeviceLauncher()
                            deactivateDeviceLauncher.attach(this@AuthenticationActivity)
                            deactivateDeviceLauncher.launch()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.MAIN -> {
                            MainIntent(this@AuthenticationActivity).launch()
                            // Finishing after MainIntent launches keeps the back button from
                            // returning to the login screens.
                            finish()
                        }
                        NavigationDestination.GUEST_LOGIN -> {
                            // addToBackStack lets back pop this fragment and restore the one it
                            // replaced in the container.
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, GuestLoginFragment.newInstance(false))
                                .addToBackStack("GUEST_LOGIN")
                                .commit()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.ABOUT -> {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, AboutFragment.newInstance())
                                .addToBackStack("about")
                                .commit()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.LIBRARIES -> {
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    R.id.container,
                                    SelectLibraryFragment.createInstance(SelectLibraryFragment.Companion.Type.LIBRARY),
                                )
                                .addToBackStack("libraries")
                                .commit()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.LOGIN_OPTIONS -> {
                            // Uses the same back stack name, "libraries", as the LIBRARIES branch;
                            // only the Type passed to SelectLibraryFragment differs.
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    R.id.container,
                                    SelectLibraryFragment.createInstance(SelectLibraryFragment.Companion.Type.LOGIN_OPTIONS),
                                )
                                .addToBackStack("libraries")
                                .commit()
                            loginViewModel.onNavigationDone()
                        }
                        NavigationDestination.CHANGE_PASS -> {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, ChangePasswordFragment.newInstance(true, navigation.extra as String?))
                                .addToBackStack("ChangePassword")
                                .commit()
                            loginViewModel.onNavigationDone()
                        }
                        // Ends the activity without calling onNavigationDone.
                        NavigationDestination.CLOSE_APP -> finish()
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Intents with no action are ignored. A null URI becomes the text "null" for the comparison,
     * and the let blocks then do nothing.
     */
    override fun onNewIntent(data: Intent?) {
        super.onNewIntent(data)
        if (data?.action != null) {
            val uri = data.data
            Timber.d(uri.toString())
            // A URI whose string form equals the register resource starts the external login flow.
            // Any other URI is passed to externalLogin to complete a login.
            if (uri.toString() == getString(R.string.register)) {
                uri?.let {
                    loginViewModel.launchExternalLogin()
                }
            } else {
                uri?.let {
                    loginViewModel.externalLogin(it)
                }
            }
        }
    }

    // region Google Sign-In

    private var googleSignInLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Registers the launcher only when the hasOauthLoginWithGoogle boolean resource is true, so
     * googleSignInLauncher otherwise stays null.
     */
    private fun registerGoogleSignIn() {
        if (resources.getBoolean(R.bool.hasOauthLoginWithGoogle)) {
            googleSignInLauncher =
                registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        // The result intent is turned into a Task and handed to the view model
                        // unresolved, so success or failure is decided there. Any non-OK result,
                        // including a user cancel, shows the generic error instead.
                        val completedTask: Task<GoogleSignInAccount> =
                            GoogleSignIn.getSignedInAccountFromIntent(result.data)
                        loginViewModel.handleSignInGoogle(completedTask)
                    } else {
                        showErrorMessage(getString(R.string.REUSABLE_KEY_GENERIC_ERROR))
                    }
                }
        }
    }

    // endregion

    // region Event observation

    private fun observeEvents() {
        // The ?.let runs only when the event wrapper yields content, so a re-delivered,
        // already-handled event does nothing. Every status is recorded and tracked, but only
        // statuses other than NOT_ROOTED show the dialog.
        loginViewModel.rootStatusEvent.observe(this) { state ->
            state.getContentIfNotHandled()?.let { statusRooted ->
                val analytics: AnalyticsTracker by inject()
                AppMonitor.setRootStatus(statusRooted)
                analytics.trackRootStatus(statusRooted)
                if (statusRooted != RootStatus.NOT_ROOTED) {
                    try {
                        showRootedDeviceDialog(this)
                    } catch (e: ClosedScopeException) {
                        Timber.e(e)
                    }
                }
            }
        }

        loginViewModel.teaserUrlEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { teaserUrl ->
                openTeaserUrl(teaserUrl)
            }
        }

        // This is a second, independent collector with the same STARTED-bound lifecycle as the
        // navigation collector in onCreate.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                updateAppViewModel.updateState.collect { state ->
                    when (state) {
                        UpdateAppViewModel.UpdateState.NotifyUnsupportedVersion -> {
                            val title = getString(R.string.ALERT_TITLE_ATTENTION)
                            // The message is formatted with the app's label as read from the
                            // package manager.
                            val message = getString(
                                R.string.ERROR_UNSUPPORTED_ANDROID_VERSION,
                                applicationInfo.loadLabel(packageManager).toString(),
                            )
                            showAlertDialog(this@AuthenticationActivity, false, title, message)
                        }
                        is UpdateAppViewModel.UpdateState.UpdateAvailable -> {
                            // Flexible and immediate updates both report through
                            // updateAppLauncher, so accept or discard is tracked the same way for
                            // either type.
                            when (state.updateType) {
                                UpdateAppViewModel.UpdateType.FLEXIBLE ->
                                    updateAppViewModel.onStartAppUpdateFlexible(state.appUpdateInfo, updateAppLauncher)
                                UpdateAppViewModel.UpdateType.IMMEDIATE ->
                                    updateAppViewModel.onStartAppUpdateImmediate(state.appUpdateInfo, updateAppLauncher)
                            }
                        }
                        UpdateAppViewModel.UpdateState.NotifyUpdateCompleted -> {
                            // onCompleteUpdate runs only from the dialog's callback, so the user
                            // confirms before the update finishes.
                            showUpdateReadyDialog(this@AuthenticationActivity) {
                                updateAppViewModel.onCompleteUpdate()
                            }
                        }
                        // Normal is the idle state and needs no UI.
                        UpdateAppViewModel.UpdateState.Normal -> Unit
                    }
                }
            }
        }
    }

    // endregion

    // region Custom Tab teaser

    private fun openTeaserUrl(url: String) {
        // The two browser packages are checked in order, and the first one installed is bound.
        // When neither is installed, a default custom tab is tried without a session.
        when {
            AppUtils.isPackageInstalled("com.android.chrome", baseContext) ->
                launchCustomTab(url, "com.android.chrome")
            AppUtils.isPackageInstalled("org.mozilla.firefox", baseContext) ->
                launchCustomTab(url, "org.mozilla.firefox")
            else -> {
                try {
                    AppUtils.getCustomTabsIntentBuilder(baseContext, null).build().launchUrl(
                        this,
                        Uri.parse(url),
                    )
                } catch (e: ActivityNotFoundException) {
                    // Used when no activity can handle the custom tab intent.
                    OpenExternalBrowserIntent(url).openInBrowser()
                }
            }
        }
    }

    private fun launchCustomTab(url: String, packageName: String) {
        // Binding completes asynchronously, so the URL opens only from
        // onCustomTabsServiceConnected, not when this method returns.
        CustomTabsClient.bindCustomTabsService(
            this,
            packageName,
            object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(componentName: ComponentName, client: CustomTabsClient) {
                    customTabConnected = true
                    // warmup and mayLaunchUrl let the browser prepare the process and start
                    // loading the URL before the tab is shown. newSession may return null, and the
                    // safe call then skips the hint.
                    client.warmup(0)
                    val customTabsSession = client.newSession(object : CustomTabsCallback() {})
                    customTabsSession?.mayLaunchUrl(Uri.parse(url), null, null)
                    try {
                        val customTabsIntent = AppUtils.getCustomTabsIntentBuilder(baseContext, customTabsSession).build()
                        // Clears any package set on the intent, so launchUrl resolves the view
                        // intent without tying it to the bound browser's package.
                        customTabsIntent.intent.setPackage(null)
                        customTabsIntent.launchUrl(this@AuthenticationActivity, Uri.parse(url))
                    } catch (e: ActivityNotFoundException) {
                        OpenExternalBrowserIntent(url).openInBrowser()
                    }
                }

                // Only resets the connection flag; no tab is reopened on disconnect.
                override fun onServiceDisconnected(name: ComponentName) {
                    customTabConnected = false
                }
            },
        )
    }

    // endregion

    companion object
}
