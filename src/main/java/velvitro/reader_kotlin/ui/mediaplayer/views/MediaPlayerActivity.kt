/*
 * Shows either an audio or a video player fragment, chosen by the launching intent's "is_audio"
 * extra, and reacts to the view model's flows. onCreate sets the secure window flag unless a
 * resource allows capture, inflates the layout, and adds a fragment only on first creation. Two
 * collectors run while the activity is started: one re-hides the system bars whenever no dialog is
 * pending, and one keeps the screen on for video, shows error alerts or finishes on stop.
 * onDestroy resets the keep-screen-on flag, the insets listener and decor fitting.
 */
package velvitro.reader_kotlin.ui.mediaplayer.views

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import dialogs.AlertDialogs
import es.velvitro.odiloapp.R
import timber.log.Timber
import media.ErrorType
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import reporting.CrashReporter
import utils.DeviceUtils

class MediaPlayerActivity : BaseActivity() {

    private val viewModel: MediaPlayerViewModel by viewModel()

    companion object {}

    override fun onResume() {
        super.onResume()
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
    }

    /**
     * On non-tablets, waits 500 ms, then hides status and navigation bars, lets a swipe reveal
     * them briefly, and lays content out edge to edge; runs again on each null emission of
     * dialogToShow.
     */
    private fun postWindowSetup() {
        if (!DeviceUtils.isTablet()) {
            // The no-argument Handler binds to the calling thread's looper, which here is the main
            // thread of the lifecycle coroutine.
            Handler().postDelayed({
                val windowInsetsController =
                    WindowInsetsControllerCompat(window, findViewById(R.id.root))
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }, 500)
        }
    }

    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun clearKeepScreenOn() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun showAudioPlayer(bundle: Bundle) {

        // Portrait is forced only when the device counts as neither phone nor tablet; phones and
        // tablets keep the orientation already in effect.
        if (!DeviceUtils.isPhone() && !DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The one-argument getString can return null, hence the elvis; the two-argument calls
        // below fall back to their default when the key is absent.
        val recordId = bundle.getString("record_id") ?: ""
        val author = bundle.getString("author", "")
        val title = bundle.getString("title", "")
        val cover = bundle.getString("cover", "")
        val nubeplayerId = bundle.getString("nubeplayerId", "")
        val isOcs = bundle.getBoolean("is_ocs", false)
        val lengthDurationMedia = bundle.getLong("length_media", 0)
        val chapterInit = bundle.getInt("chapter", 0)
        val progressInit = bundle.getLong("progress", 0L)
        val checkoutId = bundle.getInt("checkout_id", 0)
        val lastUsedDate = bundle.getLong("last_used_date", 0L)
        val isQuaneRel = bundle.getBoolean("is_quanerel", false)
        val speedValue = bundle.getFloat("speed_value", 0f)
        val isPaused = bundle.getBoolean("is_paused", false)
        val isStreaming = bundle.getBoolean("is_streaming", false)


        // Unlike the video path, the audio fragment also receives is_quanerel and is_paused.
        showFragment(
            AudioPlayerFragment.newInstance(
                recordId,
                author,
                title,
                cover,
                nubeplayerId,
                isOcs,
                lengthDurationMedia,
                chapterInit,
                progressInit,
                checkoutId,
                lastUsedDate,
                isQuaneRel,
                speedValue,
                isPaused,
                isStreaming
            )
        )
    }

    private fun showVideoPlayer(bundle: Bundle) {
        // On phones the video may rotate to any sensor orientation; tablets keep the orientation
        // already in effect.
        if (!DeviceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        val recordId = bundle.getString("record_id") ?: ""
        val author = bundle.getString("author", "")
        val title = bundle.getString("title", "")
        val cover = bundle.getString("cover", "")
        val nubeplayerId = bundle.getString("nubeplayerId", "")
        val isOcs = bundle.getBoolean("is_ocs", false)
        val lengthDurationMedia = bundle.getLong("length_media", 0)
        val chapterInit = bundle.getInt("chapter", 0)
        val progressInit = bundle.getLong("progress", 0L)
        val checkoutId = bundle.getInt("checkout_id", 0)
        val lastUsedDate = bundle.getLong("last_used_date", 0L)
        val speedValue = bundle.getFloat("speed_value", 0f)
        val isStreaming = bundle.getBoolean("is_streaming", false)

        showFragment(
            VideoPlayerFragment.newInstance(
                recordId,
                author,
                title,
                cover,
                nubeplayerId,
                isOcs,
                lengthDurationMedia,
                chapterInit,
                progressInit,
                checkoutId,
                lastUsedDate,
                speedValue,
                isStreaming
            )
        )
    }

    /**
     * replace removes whatever fragment the container holds; commit is scheduled, not run at once.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * The transition is overridden after super has started finishing, so for audio the exit slides
     * down with no enter animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        intent?.extras?.let { bundle ->
            if (bundle.getBoolean("is_audio", false)) {
                Timber.d("onbackpressed audio activity")
                overridePendingTransition(0, R.anim.slide_out_down)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE blocks screenshots and screen recording of this window unless
        // hasCaptureScreen is true.
        if (!resources.getBoolean(R.bool.hasCaptureScreen)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_media_player)

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would restart the player.
        if (savedInstanceState == null) {
            intent.extras?.let { bundle ->
                val isAudio = bundle.getBoolean("is_audio", false)
                // With no extras no fragment is shown; a missing is_audio falls back to video.
                if (isAudio) showAudioPlayer(bundle) else showVideoPlayer(bundle)
            }
        }

        // launchWhenStarted suspends collection while the activity is below STARTED and resumes it
        // afterwards.
        lifecycleScope.launchWhenStarted {
            viewModel.dialogToShow.collect { dialog ->
                if (dialog == null) {
                    postWindowSetup()
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.state.collect { state ->
                if (!state.isAudio) {
                    keepScreenOn()
                }

                // Either flag triggers the alert: isInternetError true with errorType NONE reaches
                // the else branch, logs an unknown error and shows the generic message.
                if (state.isInternetError || state.errorType != ErrorType.NONE) {
                    // MOSTRAR ERROR
                    val title = getString(R.string.ALERT_TITLE_ERROR)
                    val message = when (state.errorType) {
                        ErrorType.ERROR_NO_INTERNET -> getString(R.string.ERROR_INTERNET_LOST)
                        ErrorType.MEDIA_DOWNLOADING -> getString(R.string.BOOKSHELF_ERROR_DOWNLOAD_IN_PROGRESS)
                        ErrorType.ERROR_NO_WIFI -> getString(R.string.ERROR_WIFI_LOST)
                        else -> {
                            CrashReporter.log("MediaPlayerActivity", "Unknown error")
                            CrashReporter.recordException(Exception("Media player unknown error"))

                            getString(R.string.REUSABLE_KEY_GENERIC_ERROR)
                        }
                    }
                    val acceptButton = getString(R.string.REUSABLE_KEY_ACCEPT)

                    AlertDialogs.show(
                        this@MediaPlayerActivity,
                        false,
                        title,
                        message,
                        acceptButton,
                        null,
                        {
                            // The lambda reads the state captured for this emission, so whether
                            // accepting finishes the activity depends on isInternetError when the
                            // alert was built.
                            if (state.isInternetError) {
                                finish()
                            }
                        }
                    )

                    // Called right after the alert is shown, not when it is dismissed.
                    viewModel.confirmErrorShown()
                } else {
                    // isStop is only checked when the state carries no error.
                    if (state.isStop) {
                        finish()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Skipped when the activity is being recreated for a configuration change.
        if (!isChangingConfigurations) {
            clearKeepScreenOn()
        }
        // Undoes the edge-to-edge layout that postWindowSetup set on this window.
        window.decorView.setOnApplyWindowInsetsListener(null)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        super.onDestroy()
    }

}
