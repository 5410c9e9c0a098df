/*
 * Plays a book's chapters through the Quanerel audio engine and mirrors that playback into a
 * MediaSessionCompat, a media-style notification and a PlaybackTracker. A controller first calls
 * prepareFromMediaId with extras giving title, cover, chapter index, position and speed. The
 * session callback loads the book's license from BookRepository, and playChapter sends the
 * account, license, fulfillment, part and chapter number to the engine. Engine events return
 * through a PlaybackListener, which maps event codes to session states and advances chapterIndex.
 * Notification buttons broadcast MEDIA_ACTION intents that mediaActionReceiver turns into
 * transport-control calls, so those presses reach the same callback as other controllers. The
 * callback, the engine listener, the sleep-timer listener and the audio focus handler all read and
 * write the mutable fields below, and the session exists only if AudioEngine.initialized() was
 * true in onCreate.
 */
package velvitro.reader_kotlin.ui.mediaplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import es.velvitro.odiloapp.R
import com.quanerel.audioengine.PlaybackListener
import com.quanerel.audioengine.mobile.AudioEngine
import com.quanerel.audioengine.mobile.PlaybackEngine
import com.quanerel.audioengine.mobile.PlayerState
import com.quanerel.audioengine.model.PlaybackError
import com.quanerel.audioengine.model.PlaybackEvent
import com.quanerel.audioengine.model.PlaybackProgressEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject
import analytics.Analytics
import quanerel.QuanerelInfo
import quanerel.QuanerelLicense
import books.BookRepository
import network.NetworkUtils
import datasource.PreferenceDataSource
import reporting.ErrorReporter
import playback.SleepTimer
import playback.PlaybackTracker
import playback.PlaybackTracker.PlaybackInfo
import connectivity.ConnectivityMonitor
import connectivity.ConnectivityListener
import resources.ResourceLookup
import player.PlayerError
import velvitro.reader_kotlin.ui.main.MainActivity
import velvitro.reader_kotlin.ui.mediaplayer.views.SleepTimerOptions.TimerOption
import timber.log.Timber

class QuanerelPlayerService : MediaBrowserServiceCompat() {
    /**
     * Chapter description sent to session clients as the "chapters" extra by updateChapterExtras,
     * where duration holds seconds rather than milliseconds; equality and hashing use all five
     * fields.
     */
    class ChapterInfo(
        val title: String, val duration: Long, val id: String,
        val part: Int,
        val order: Int
    ) : Parcelable {
        /**
         * Reads the fields in the same order writeToParcel writes them; the !! on both strings
         * holds because title and id are non-null when written.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeLong(duration)
            parcel.writeString(id)
            parcel.writeInt(part)
            parcel.writeInt(order)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ChapterInfo) return false

            if (title != other.title) return false
            if (duration != other.duration) return false
            if (id != other.id) return false
            if (part != other.part) return false
            if (order != other.order) return false

            return true
        }

        /**
         * Combines the fields in the same order equals compares them, with multiplier 31, so equal
         * chapters always produce equal hashes.
         */
        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + duration.hashCode()
            result = 31 * result + id.hashCode()
            result = 31 * result + part
            result = 31 * result + order
            return result
        }

        override fun toString(): String {
            return "ChapterInfo(title=$title, duration=$duration, id=$id, part=$part, order=$order)"
        }

        /**
         * Named CREATOR so the Parcelable machinery finds it as the class's static CREATOR field
         * when unparcelling a ChapterInfo array.
         */
        companion object CREATOR : Parcelable.Creator<ChapterInfo> {
            override fun createFromParcel(parcel: Parcel): ChapterInfo {
                return ChapterInfo(parcel)
            }

            override fun newArray(size: Int): Array<ChapterInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Stays null until onCreate has fully configured the session, and stays null for good if the
     * engine was not initialized; every use goes through ?. so calls then do nothing.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * One builder is reused for every published state, so the actions and both custom actions set
     * in onCreate carry over into each later state.
     */
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    /**
     * Set in the onPrepareFromMediaId coroutine; most readers check isInitialized first, and
     * onSkipToQueueItem expects it to be loaded already.
     */
    private lateinit var quanerelInfo: QuanerelInfo
    /**
     * onPlay returns at once while this is null, so play works only after a prepare call has
     * stored an id.
     */
    private var mediaId: String? = null
    /**
     * Set when the user pauses while a sleep timer runs, so onTimerCancelled keeps the remaining
     * time and the next onPlay restarts the timer with it.
     */
    private var pausedByUser = false
    /**
     * -1 means no sleep timer; positive values are the remaining milliseconds, updated on every
     * tick and used by onPlay to restart the timer.
     */
    private var sleepTimerMillis: Long = -1L
    private var lastActivityTime: Long = 0L
    /**
     * Milliseconds into the current chapter. It is refreshed from the engine on every event, reset
     * to 0 on each chapter change, and passed to the engine as the start offset by playChapter.
     */
    private var playbackPosition: Long = 0L
    /**
     * Zero-based index into quanerelInfo.chapters; updateMetadataAndNotification and playChapter
     * index the list with it directly.
     */
    private var chapterIndex: Int = 0
    private var isPlaying: Boolean = false
    /**
     * True when focus was lost while playback was not running. On regaining focus, playback
     * resumes only while this is false: playing at loss gives false, so the later gain calls play.
     */
    private var resumeAfterFocusLoss: Boolean = false
    /**
     * Kept only for the session's playback state and the speed field of each built state; no call
     * here passes it to the engine.
     */
    private var playbackSpeed: Float = 1.0F
    private var title: String = ""
    private var author: String = ""
    private var recordId: String = ""
    private var loanId: String = ""
    /**
     * A 1x1 placeholder, so the metadata always carries a bitmap before loadCover delivers the
     * real cover.
     */
    private var coverArt: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val channelName = "whitelabel Media Channel"
    /**
     * Mirrors the SleepTimer's option; onPlay pushes it back after restarting the timer, because
     * the timer was cancelled on pause.
     */
    private var timerOption = TimerOption.DISABLED
    private var playbackEngine: PlaybackEngine? = null
    private var playbackListener: PlaybackListener? = null
    private lateinit var mNotificationManager: NotificationManager
    private val bookRepository: BookRepository by inject()
    private val sourceAudio: NetworkUtils by inject()
    /**
     * Main-thread scope with a SupervisorJob, so one failed prepare coroutine does not cancel the
     * others; cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val analytics: Analytics by inject()
    private val playbackTracker: PlaybackTracker by inject()
    private val appSettings: PreferenceDataSource by inject()
    private val errorReporter: ErrorReporter by inject()
    /**
     * Registered only when a prepare call's extras flag streaming, and unregistered in onStop.
     */
    private val connectivityListener = object : ConnectivityListener {
        private var job: Job? = null
        override fun notifyNetworkAvailable() {}

        // Each change cancels the pending check, so of several changes within 3 s only the last
        // one is evaluated. It reports and stops the engine only when status is 2, wifi-only is
        // enabled and wifi is not connected.
        override fun notifyNetworkChange(status: Int) {
            job?.cancel()
            job = CoroutineScope(Dispatchers.Main).launch {
                delay(3000)
                if (status == 2 && sourceAudio.isWifiOnlyEnabled() && !sourceAudio.isWifiConnected()) {
                    errorReporter.report(PlayerError.ERROR_NO_WIFI.ordinal)
                    playbackEngine?.stop()
                }
            }
        }
    }
    private val audioManager: AudioManager by inject()
    /**
     * Forwards focus changes to onAudioFocusChange; below API 26 it is passed to requestAudioFocus
     * directly, and on newer versions it is wrapped in audioFocusRequest.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        onAudioFocusChange(focusChange)
    }
    /**
     * Null below API 26, where the older requestAudioFocus overload is used instead, so the !! in
     * onCreate is reached only on API 26 and above.
     */
    private val audioFocusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(
            audioFocusListener
        ).build()
    } else null
    private val timerListener = object : SleepTimer.Listener {
        // Pauses through the session controller so the normal onPause path runs, which updates the
        // notification and drops foreground. It then clears the timer state so onPlay does not
        // restart the timer.
        override fun onTimerFinished() {
            mediaSession?.controller?.transportControls?.pause()
            playbackTracker.pauseTracking()
            sleepTimerMillis = -1L
            timerOption = TimerOption.DISABLED
        }

        override fun onTimerOptionChanged(timerOption: TimerOption) {
            this@QuanerelPlayerService.timerOption = timerOption
        }

        override fun onTimerTick(timerInMillis: Long) {
            sleepTimerMillis = timerInMillis
        }

        override fun onEndOfChapter() {
            timerOption = TimerOption.END_CHAPTER
        }

        // onPause sets pausedByUser just before cancelling the timer, so a cancel caused by a user
        // pause keeps the remaining time; any other cancel clears it to -1.
        override fun onTimerCancelled() {
            if (!pausedByUser)
                sleepTimerMillis = -1L
        }
    }

    /**
     * Engine event codes that change the session's state; the listener ignores codes missing from
     * this map for state updates, and two codes both map to paused.
     */
    private val eventToStateMap = mapOf(
        50000 to PlaybackStateCompat.STATE_PLAYING,
        50002 to PlaybackStateCompat.STATE_PAUSED,
        50003 to PlaybackStateCompat.STATE_PAUSED,
        50004 to PlaybackStateCompat.STATE_STOPPED,
        50005 to PlaybackStateCompat.STATE_CONNECTING,
        50006 to PlaybackStateCompat.STATE_BUFFERING,
        51000 to PlaybackStateCompat.STATE_ERROR
    )

    /**
     * Receives the broadcasts built by buildCustomAction and forwards them to the session's
     * transport controls. Analytics are logged for every button except stop, and an absent or
     * unknown code does nothing.
     */
    private val mediaActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val code = intent?.extras?.getInt(KEY_MEDIA_CODE)
            when (code) {
                KEY_MEDIA_STOP -> {
                    mediaSession?.controller?.transportControls?.stop()
                }

                KEY_MEDIA_PREV -> {
                    analytics.logEvent("EVENT_AUDIO_SKIP_CHAPTER_BACKWARD_MINIPLAYER")
                    mediaSession?.controller?.transportControls?.skipToPrevious()
                }

                KEY_MEDIA_NEXT -> {
                    analytics.logEvent("EVENT_AUDIO_SKIP_CHAPTER_FORWARD_MINIPLAYER")
                    mediaSession?.controller?.transportControls?.skipToNext()
                }

                KEY_MEDIA_PLAY -> {
                    analytics.logEvent("EVENT_AUDIO_PLAY_MINIPLAYER")
                    mediaSession?.controller?.transportControls?.play()
                }

                KEY_MEDIA_PAUSE -> {
                    analytics.logEvent("EVENT_AUDIO_PAUSE_MINIPLAYER")
                    mediaSession?.controller?.transportControls?.pause()
                }
            }
        }

    }

    /**
     * Every client gets the same root and onLoadChildren returns an empty list, so browsing yields
     * no items and clients use the service only through the session.
     */
    override fun onGetRoot(
        clientPackageName: String, clientUid: Int, rootHints: Bundle?
    ): BrowserRoot = BrowserRoot("root", null)

    override fun onLoadChildren(
        parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(mutableListOf())
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered before the engine check, so the unregisterReceiver call in
        // onDestroy has a matching registration even when the service stops itself.
        val filter = IntentFilter(MEDIA_ACTION)

        ContextCompat.registerReceiver(
            this,
            mediaActionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Without an initialized AudioEngine there is nothing to play, so the service stops itself
        // and never creates the session. This engine version has no becoming-noisy handling, and
        // audio focus is left to this service.
        if (AudioEngine.initialized()) {
            playbackEngine = AudioEngine.getPlaybackEngine()
            // Goes foreground before the session exists, so this first notification has no session
            // token or content intent; later updates fill those in.
            startForeground(NOTIFICATION_ID, buildNotification())
            playbackEngine?.manageAudioFocus(false)

            MediaSessionCompat(baseContext, "QUANEREL_SERVICE").apply {
                // Declares which transport actions controllers may send; the two custom actions
                // arrive in onCustomAction by the ids "replay10" and "forward10".
                stateBuilder = PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackStateCompat.ACTION_SEEK_TO or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                    ).addCustomAction(
                        "replay10", "Go back 10 seconds", R.drawable.i_replay_10_24
                    ).addCustomAction("forward10", "Go forward 10 seconds", R.drawable.i_forward_10_24)

                setPlaybackState(stateBuilder.build())

                setCallback(object : MediaSessionCompat.Callback() {
                    override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
                        super.onCommand(command, extras, cb)
                    }

                    override fun onCustomAction(action: String, extras: Bundle?) {
                        // Seeks relative to the engine's current position in milliseconds: from
                        // 45000 ms, replay10 seeks to 35000 and forward10 seeks to 55000.
                        when (action) {
                            "replay10" -> playbackEngine?.seekTo(playbackEngine!!.position - MILLIS_10_SEC)
                            "forward10" -> playbackEngine?.seekTo(playbackEngine!!.position + MILLIS_10_SEC)
                        }
                        super.onCustomAction(action, extras)
                    }

                    // stopForeground(false) keeps the notification, now showing the play button,
                    // while letting the service leave foreground during the pause.
                    override fun onPause() {
                        isPlaying = false
                        playbackEngine?.pause()
                        updateMetadataAndNotification()
                        playbackTracker.pauseTracking()
                        stopForeground(false)
                        if (sleepTimerMillis > 0L) {
                            pausedByUser = true
                            SleepTimer.cancel()
                        }

                    }

                    // Resumes when the engine is paused. Otherwise, if the engine is not already
                    // playing, it loads the license and starts the chapter at chapterIndex from
                    // playbackPosition. When the engine is already playing, only foreground,
                    // tracking and timer state below are refreshed.
                    override fun onPlay() {
                        if (mediaId == null)
                            return
                        if (playbackEngine != null && playbackEngine?.state == PlayerState.PAUSED) {
                            isPlaying = true
                            playbackEngine?.resume()
                            updateMetadataAndNotification()
                        } else if (playbackEngine?.state != PlayerState.PLAYING) {
                            // runBlocking makes the repository lookup and playChapter finish
                            // before the startForeground and tracking calls below run.
                            runBlocking {
                                mediaId?.let { id ->
                                    bookRepository.getBookRecord(id)?.getQuaneRelInfoObject()
                                        ?.license?.let {
                                            Timber.d("quanerel service prepare to play from play")
                                            playChapter(it)
                                            isPlaying = true
                                            updateMetadataAndNotification()
                                        }
                                }
                            }
                        }


                        // Rebuilds the notification with the current isPlaying and regains the
                        // foreground status that onPause gave up.
                        startForeground(NOTIFICATION_ID, buildNotification())
                        playbackTracker.startTracking()
                        // Restarts a timer that onPause cancelled, using the remaining
                        // milliseconds kept in sleepTimerMillis, then reapplies the saved option.
                        if (sleepTimerMillis > 0L) {
                            SleepTimer.start(sleepTimerMillis)
                            SleepTimer.setTimerOption(timerOption)
                        }
                        pausedByUser = false
                    }

                    // Extras are applied only when the record has a license; missing keys give ""
                    // for strings, 0 for the chapter and position, and 0f for speed. For example,
                    // chapters=3 and position=120000 start the fourth chapter at 120000 ms.
                    override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
                        this@QuanerelPlayerService.mediaId = mediaId
                        lastActivityTime = System.currentTimeMillis()
                        scope.launch {
                            quanerelInfo = bookRepository.getBookRecord(mediaId).getQuaneRelInfoObject()
                            quanerelInfo.license?.let {
                                extras?.let { bundleData ->
                                    title = bundleData.getString(TITLE) ?: ""
                                    // The cover loads asynchronously, so the first metadata update
                                    // shows the placeholder and the real bitmap appears only at a
                                    // later update.
                                    bundleData.getString(COVER)?.takeIf { it.isNotEmpty() }
                                        ?.let { loadCover(it) }
                                    author = bundleData.getString(AUTHOR) ?: ""
                                    recordId = bundleData.getString(RECORD_ID) ?: ""
                                    loanId = bundleData.getString(LOAN_ID) ?: ""
                                    chapterIndex = bundleData.getInt(CHAPTERS)
                                    playbackPosition = bundleData.getLong(POSITION)
                                    playbackSpeed = bundleData.getFloat(SPEED)
                                    if (bundleData.getBoolean(IS_STREAMING)) {
                                        ConnectivityMonitor.register(
                                            connectivityListener
                                        )
                                    }
                                }
                                playChapter(it)
                                // quanerelInfo was assigned just above, so this check always
                                // passes here. The 500 ms delay lets the engine start before the
                                // notification switches to the pause button.
                                if (this@QuanerelPlayerService::quanerelInfo.isInitialized) {
                                    delay(500)
                                    isPlaying = true
                                    updateMetadataAndNotification()
                                }
                                isPlaying = true
                                playbackTracker.startTracking()
                            }
                        }

                    }

                    // The position is narrowed to Int for the engine and also stored, so the next
                    // built state reports it before an engine event refreshes it.
                    override fun onSeekTo(pos: Long) {
                        playbackEngine?.seekTo(pos.toInt())
                        playbackPosition = pos
                    }

                    // Keeps the controller's current state and position and replaces only the
                    // speed, so controllers see the new speed without a state change.
                    override fun onSetPlaybackSpeed(speed: Float) {
                        this@QuanerelPlayerService.playbackSpeed = speed

                        val newState = stateBuilder.setState(
                            controller.playbackState.state,
                            controller.playbackState.position,
                            speed
                        ).build()
                        setPlaybackState(newState)
                        // This engine version plays at one speed only: the speed stays in the session.
                    }

                    // The last valid index is size - 1: with 5 chapters, index 4 makes this a
                    // no-op. The engine moves first, then the local index and metadata follow.
                    override fun onSkipToNext() {
                        if (this@QuanerelPlayerService::quanerelInfo.isInitialized &&
                            chapterIndex < (quanerelInfo.chapters.size - 1)) {
                            playbackEngine?.nextChapter()
                            moveToNextChapter()
                        }
                    }

                    // Index 0 is the floor; the metadata update returns early if quanerelInfo was
                    // never loaded.
                    override fun onSkipToPrevious() {
                        if (chapterIndex > 0) {
                            playbackEngine?.previousChapter()
                            chapterIndex--
                            playbackPosition = 0
                            updateMetadataAndNotification()
                        }
                    }

                    // The queue id is used directly as chapterIndex, so it must be a valid index
                    // into quanerelInfo.chapters. The engine is paused, then asked to play that
                    // chapter from 0 with freshly written streaming preferences.
                    override fun onSkipToQueueItem(id: Long) {
                        chapterIndex = id.toInt()
                        playbackPosition = 0L
                        quanerelInfo.license?.let {
                            setEngineStreaming()
                            playbackEngine?.pause()
                            playbackEngine?.play(
                                it.accountId,
                                it.licenseId,
                                it.fulfillmentId,
                                quanerelInfo.chapters[chapterIndex].part,
                                quanerelInfo.chapters[chapterIndex].chapterNumber,
                                0
                            )
                            updateMetadataAndNotification()
                        }

                    }

                    // Stops the engine, tracking and timer but neither releases the session nor
                    // stops the service; those steps happen in onDestroy.
                    override fun onStop() {
                        ConnectivityMonitor.unregister(connectivityListener)
                        Timber.d("quanerel service stop")
                        playbackEngine?.stop()
                        if (isPlaying) {
                            playbackTracker.stopTracking()
                        }
                        SleepTimer.cancel()
                    }
                })

                // Publishing the token lets MediaBrowser clients connect to this session.
                setSessionToken(sessionToken)
                isActive = true
                // Opens MainActivity with ACTION_USER_OPEN_PLAYER; buildNotification reads it back
                // through controller.sessionActivity as the notification's content intent.
                val intent = Intent(this@QuanerelPlayerService, MainActivity::class.java).apply {
                    action = ACTION_USER_OPEN_PLAYER
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }

                this.setSessionActivity(
                    PendingIntent.getActivity(
                        this@QuanerelPlayerService,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )

                // Assigned only after the callback, token and activity are set, so other code
                // never sees a half-configured session.
                this@QuanerelPlayerService.mediaSession = this

                playbackListener = object : PlaybackListener {
                    override fun update(progressEvent: PlaybackProgressEvent?) {}

                    // Errors come apart from the events in this engine version.
                    override fun error(error: PlaybackError?) {
                        Timber.d(error)
                        if (error != null && eventToStateMap.containsKey(error.code)) {
                            setPlaybackState(stateBuilder.setErrorMessage(0, error.message).build())
                        }
                    }

                    // Every event refreshes playbackPosition from the engine before any state is
                    // built, so toPlaybackState reports the engine's current position.
                    override fun update(event: PlaybackEvent?) {
                        val size = event?.content?.size
                        Timber.d("quanerel event: ${event?.code}: ${event?.message} size: $size")
                        event?.let {
                            playbackPosition = playbackEngine?.position?.toLong() ?: 0L
                            if (eventToStateMap.containsKey(it.code)) {
                                setPlaybackState(toPlaybackState(it))
                            }

                            when (it.code) {
                                // 50001 is not in eventToStateMap, so it changes no session state;
                                // it only advances chapterIndex, and if the sleep timer is set to
                                // end of chapter it also pauses, resets the timer and stops
                                // tracking.
                                50001 -> {
                                    moveToNextChapter()
                                    if (SleepTimer.isEndOfChapter()) {
                                        this@QuanerelPlayerService.mediaSession?.controller?.transportControls?.pause()
                                        SleepTimer.reset()
                                        playbackTracker.stopTracking()
                                    }
                                }

                                50000 -> {
                                    // This engine version plays at one speed only.
                                }

                                // 50002 both publishes a paused state through the map above and
                                // stops the engine.
                                50002 -> {
                                    playbackEngine?.stop()
                                }
                            }
                        }
                    }

                }.also { playbackEngine?.registerPlaybackListener(it) }

                SleepTimer.addListener(timerListener)

                // Builds a progress snapshot inside ResourceLookup.runSync and returns null when
                // there is no session. Percent is position over the metadata duration: 30000 of
                // 120000 ms gives 25.0, and a zero duration gives 0.0.
                playbackTracker.setInfoSupplier(object : PlaybackTracker.InfoSupplier {
                    override fun getPlaybackInfo(): PlaybackInfo? {
                        var info: PlaybackInfo? = null
                        ResourceLookup.runSync {
                            this@QuanerelPlayerService.mediaSession?.let { session ->
                                val duration = session.controller.metadata
                                    ?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
                                val position = session.controller.playbackState.position
                                val infoId = if (this@QuanerelPlayerService::quanerelInfo.isInitialized) {
                                    quanerelInfo.id
                                } else {
                                    ""
                                }
                                info = PlaybackInfo(
                                    recordId,
                                    loanId,
                                    infoId,
                                    session.controller.playbackState.position.toInt(),
                                    if (duration > 0L) (position * 100.0F / duration).toDouble() else 0.0,
                                    chapterIndex,
                                    lastActivityTime,
                                    System.currentTimeMillis(),
                                    true
                                )
                            }
                        }
                        return info
                    }


                    override fun updateLastActivity() {
                        lastActivityTime = System.currentTimeMillis()
                    }
                })

                // Focus is requested once, when the session is created; later changes arrive
                // through audioFocusListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.requestAudioFocus(audioFocusRequest!!)
                } else {
                    audioManager.requestAudioFocus(
                        audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                }
            }

        } else stopSelf()
    }

    /**
     * unregisterReceiver matches the registration made at the start of onCreate, and the listener
     * removal is skipped when the engine or listener was never set.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        mediaSession?.release()
        scope.cancel()
        Timber.d("quanerel: service destroy")
        playbackListener?.let { playbackEngine?.unregisterPlaybackListener(it) }
        unregisterReceiver(mediaActionReceiver)
        SleepTimer.removeListener(timerListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Duration, title, author, cover and track number come from the service's fields. The
     * notification is reposted on every call even when the metadata is unchanged, so isPlaying
     * must be set before calling.
     */
    private fun updateMetadataAndNotification() {
        if (!this@QuanerelPlayerService::quanerelInfo.isInitialized)
            return
        // Duration and track number come from the current chapter, so chapterIndex must be a valid
        // index into quanerelInfo.chapters whenever this runs; the early return above covers only
        // the case where quanerelInfo was never loaded.
        val metadata = MediaMetadataCompat.Builder()
            .putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION, quanerelInfo.chapters[chapterIndex].duration
            )
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, author)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverArt)
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, chapterIndex.toLong())
            .build()
        if (mediaSession?.controller?.metadata != metadata) {
            mediaSession?.setMetadata(metadata)
        }
        mNotificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The middle button is pause while isPlaying is true and play otherwise. setOnlyAlertOnce
     * stops repeated updates under NOTIFICATION_ID from alerting again.
     */
    private fun buildNotification(): Notification {
        // Channels exist only from API 26; below that the builder gets an empty id, which those
        // versions ignore.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("es.velvitro.odiloapp", channelName)
        } else {
            ""
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId).apply {
            setContentTitle(title)
            setContentText(author)
            setOngoing(false)
            setContentIntent(mediaSession?.controller?.sessionActivity)
            // setOngoing(false) lets the user swipe the notification away, which sends a
            // KEY_MEDIA_STOP broadcast and runs onStop through the receiver.
            setDeleteIntent(
                buildCustomAction(
                    Intent(MEDIA_ACTION), KEY_MEDIA_STOP
                )
            )

            setCategory(Notification.CATEGORY_PROGRESS)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setSmallIcon(R.drawable.ic_velvitro_notification_icon)
            setColor(ContextCompat.getColor(this@QuanerelPlayerService, R.color.app_color))
            addAction(
                NotificationCompat.Action(
                    R.drawable.i_skip_previous_24,
                    getString(R.string.media3_controls_seek_to_previous_description),
                    buildCustomAction(Intent(MEDIA_ACTION), KEY_MEDIA_PREV)
                )
            )
            addAction(
                if (isPlaying) {
                    NotificationCompat.Action(
                        R.drawable.i_pause_24,
                        getString(R.string.media3_controls_pause_description),
                        buildCustomAction(Intent(MEDIA_ACTION), KEY_MEDIA_PAUSE)
                    )
                } else {
                    NotificationCompat.Action(
                        R.drawable.i_play_24,
                        getString(R.string.media3_controls_play_description),
                        buildCustomAction(Intent(MEDIA_ACTION), KEY_MEDIA_PLAY)
                    )
                }
            )
            addAction(
                NotificationCompat.Action(
                    R.drawable.i_skip_next_24,
                    getString(R.string.media3_controls_seek_to_next_description),
                    buildCustomAction(Intent(MEDIA_ACTION), KEY_MEDIA_NEXT)
                )
            )

            setOnlyAlertOnce(true)
            priority = NotificationCompat.PRIORITY_HIGH

            setStyle(MediaStyle().setMediaSession(mediaSession?.sessionToken))
        }

        val notification = notificationBuilder.build()

        return notification
    }

    /**
     * Returns the given id so the caller can pass it straight to the notification builder.
     */
    private fun createNotificationChannel(id: String, name: String): String {
        val chan = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            enableLights(true)
            lightColor = ContextCompat.getColor(this@QuanerelPlayerService, R.color.app_color)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(chan)
        return id
    }

    /**
     * setPackage keeps the broadcast inside this app, matching the RECEIVER_NOT_EXPORTED
     * registration. Using the media code as the request code keeps the five PendingIntents
     * distinct, since their intents differ only in extras.
     */
    private fun buildCustomAction(intent: Intent, code: Int): PendingIntent {
        intent.setPackage(packageName)
        intent.putExtra(KEY_MEDIA_CODE, code)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(this, code, intent, flags)
    }

    /**
     * Both permanent and transient loss pause through the session. On gain, playback resumes only
     * if it was playing at the loss and ResourceLookup does not ask to stay paused.
     */
    private fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeAfterFocusLoss = !isPlaying
                mediaSession?.controller?.transportControls?.pause()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                if (!resumeAfterFocusLoss && !ResourceLookup.shouldStayPaused(baseContext)) {
                    mediaSession?.controller?.transportControls?.play()
                }
            }
        }
    }

    private fun toPlaybackState(event: PlaybackEvent): PlaybackStateCompat {
        // Error events keep the builder's last state and only attach the message with error code
        // 0, so the position shown stays whatever the previous event set.
        // Codes missing from eventToStateMap fall back to state 0. Callers only pass events whose
        // code is in the map, so the fallback is not reached from onNext.
        val state = eventToStateMap[event.code] ?: 0
        // Uses the position refreshed by the event listener and the last speed set through
        // onSetPlaybackSpeed or the prepare extras.
        return stateBuilder.setState(
            state,
            playbackPosition,
            playbackSpeed
        ).build()
    }

    /**
     * Replaces the session extras with the full chapter list; every ChapterInfo gets the same
     * book-level id.
     */
    private fun updateChapterExtras() {
        Timber.d("chapters: ${quanerelInfo.chapters.size}")
        val bundle = Bundle()
        val chapters = quanerelInfo.chapters.map {
            Timber.d("chapters: ${it.title} ${it.duration}")
            // Durations are divided by 1000, so a 90500 ms chapter becomes 90. The id falls back
            // to the license id when quanerelInfo.id is empty, and to "" when there is no license.
            ChapterInfo(
                it.title ?: "",
                duration = it.duration / 1000,
                id = quanerelInfo.id
                    .ifEmpty { quanerelInfo.license?.licenseId ?: "" },
                part = it.part,
                order = it.chapterNumber
            )
        }.toTypedArray()
        bundle.putParcelableArray("chapters", chapters)
        mediaSession?.setExtras(bundle)
    }

    /**
     * Does nothing until quanerelInfo is loaded. Streaming preferences are written before play so
     * the engine reads the current setting, and the chapter list is republished afterwards.
     */
    private fun playChapter(licenseInfo: QuanerelLicense) {
        Timber.d("Quanerel play request chapter: $chapterIndex")
        if (this::quanerelInfo.isInitialized) {
            setEngineStreaming()
            playbackEngine?.play(
                licenseInfo.accountId,
                licenseInfo.licenseId,
                licenseInfo.fulfillmentId,
                quanerelInfo.chapters[chapterIndex].part,
                quanerelInfo.chapters[chapterIndex].chapterNumber,
                playbackPosition.toInt()
            )
            updateChapterExtras()
        }

    }

    /**
     * This engine version takes streaming from its preferences (the app's "_preferences" file), not
     * from the play request.
     */
    private fun setEngineStreaming() {
        // Streaming is enabled only when the app's streaming setting is on and offline mode is
        // off. apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        getSharedPreferences(applicationInfo.packageName + "_preferences", MODE_PRIVATE).edit()
            .putBoolean(PlaybackEngine.ENABLE_STREAMING, appSettings.isStreamingEnabled() && !appSettings.isOfflineMode())
            .apply()
    }

    /**
     * Only stores the bitmap; it reaches the session at the next metadata update, and
     * onLoadCleared keeps the last bitmap.
     */
    private fun loadCover(data: String) {
        Glide.with(this).asBitmap().load(data).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                coverArt = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Performs no bounds check, so callers rely on the next index being valid, because
     * updateMetadataAndNotification indexes the chapter list with it.
     */
    private fun moveToNextChapter() {
        chapterIndex++
        playbackPosition = 0L
        updateMetadataAndNotification()
    }

    companion object {
        /**
         * Keys the controller must use in prepareFromMediaId extras; onPrepareFromMediaId reads
         * each one with its typed getter.
         */
        const val TITLE = "title"
        const val COVER = "cover"
        const val AUTHOR = "author"
        const val CHAPTERS = "chapters"
        const val RECORD_ID = "recordId"
        const val LOAN_ID = "LoanId"
        const val POSITION = "position"
        const val SPEED = "speed"
        const val IS_STREAMING = "is_streaming"
        /**
         * Shared by startForeground and notify, so each update replaces the foreground
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 42
        const val MEDIA_ACTION = "com.velvitro.MEDIA_ACTION"
        const val KEY_MEDIA_CODE = "MediaCode"
        /**
         * These codes travel as the KEY_MEDIA_CODE extra and also serve as PendingIntent request
         * codes in buildCustomAction.
         */
        const val KEY_MEDIA_STOP = 86
        const val KEY_MEDIA_NEXT = 87
        const val KEY_MEDIA_PREV = 88
        const val KEY_MEDIA_PLAY = 126
        const val KEY_MEDIA_PAUSE = 127
        const val MILLIS_10_SEC = 10000
        const val ACTION_USER_OPEN_PLAYER = "action_user_open_player"
    }
}
