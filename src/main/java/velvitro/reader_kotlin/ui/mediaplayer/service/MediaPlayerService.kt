/*
 * Runs audio playback in the background. An ExoPlayer loads media through a shared
 * StreamDataSource, and a session built around that player exposes five custom commands: rewind,
 * forward, play/pause, previous and next. The player listener and the session callbacks keep
 * chapter durations, the playback tracker, the sleep timer state and analytics events in sync.
 * When the session receives media items, it fills chapterDurations and totalDuration, which
 * computeProgressPercent later reads for the tracker's progress provider. onCreate builds the
 * player and session and requests audio focus, and onDestroy undoes each of these steps.
 */
package velvitro.reader_kotlin.ui.mediaplayer.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.x_2

import av.Analytics

import b5.bf_2
import b5.c_2
import b5.ve_2
import b5.xa_2
import b5.z7_2

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import cv.NetworkMonitor

import d3.j_2

import es.velvitro.odiloapp.R

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import mo.PlayerErrorLogger
import mo.PlayingStateListener

import velvitro.reader_kotlin.ui.main.MainActivity
import velvitro.reader_kotlin.ui.mediaplayer.views.SleepTimerOptions.TimerOption

import org.koin.android.ext.android.inject

import qc.v_2

import tn.LoanRepository

import vs.PlayerError

import ws.PlaybackTracker
import ws.SleepTimer

import xi.a2_2
import xi.b1_2

import xj.AppSettings

import zu.isInCall
import zu.runSafely
import zu.toStreamUri

/**
 * Bound services come from Koin through inject(). The player is created in onCreate, so no member
 * that touches player may run before onCreate.
 */
class MediaPlayerService : xa_2() {
    private val analytics: Analytics by inject()
    private val playbackTracker: PlaybackTracker by inject()
    private val settings: AppSettings by inject()
    private val errorLogger: PlayerErrorLogger by inject()
    private val networkMonitor: NetworkMonitor by inject()
    private val playbackEvents: PlayingStateListener by inject()
    private val loanRepository: LoanRepository by inject()

    private lateinit var player: ExoPlayer

    /**
     * Holds one entry per media item, in the order the session received them, so an index here
     * matches the chapter index passed to computeProgressPercent.
     */
    private val chapterDurations = mutableListOf<Long>()
    /**
     * Sum of chapterDurations. When it is zero, computeProgressPercent falls back to counting
     * chapters instead of weighing them by duration.
     */
    private var totalDuration: Long = 0
    /**
     * Set each time the tracker reports a finished progress calculation, and passed back with the
     * next PlaybackInfo, so it holds the previous update's time.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Lazy because baseContext is only usable after the service is attached. The quality lambda is
     * evaluated on each call, so a changed setting takes effect without rebuilding the source.
     */
    private val mediaController by lazy {
        StreamDataSource(
            durationInMillis = -1L,
            networkMonitor = NetworkMonitor(this),
            isOfflineReading = !settings.isOnlineMode(),
            getCurrentQuality = { settings.isHighQualityEnabled() },
            pContext = baseContext,
            streamListener = streamListener
        )
    }

    /**
     * When the stream fails, looks up the current loan again and points the source at a fresh
     * stream URL.
     */
    private val streamListener = object : StreamDataSource.ErrorListener {
        override fun onError(lastUri: String, offset: Long) {
            scope.launch {
                // Falls back to an empty loan id when the current item has no extras or no
                // LOAN_ID.
                val loanId = player.G0().extras?.getString("LOAN_ID") ?: ""
                // A failed lookup reports its message to mediaController. Each successful emission
                // replaces the request URI with toStreamUri of the loan's streamUrl.
                loanRepository.getLoan(loanId)
                    .catch { throwable ->
                        mediaController.onStreamError(throwable.message.orEmpty())
                    }.collect { resource ->
                    mediaController.updateRequestUri(
                        requestUri = toStreamUri(resource.streamUrl)
                    )
                }
            }
        }
    }

    /**
     * Set when focus is lost, and read when focus returns to decide whether to resume.
     */
    private var pausedByFocus = false
    private var session: z7_2? = null

    /**
     * Cache directory "media" under the app cache, built with 100 * 1024 * 1024 = 104,857,600 as a
     * Long.
     */
    private val cache by lazy {
        SimpleCache(File(baseContext.cacheDir, "media"), j_2((100 * 1024 * 1024).toLong()), b3.b_2(baseContext))
    }

    private fun createDefaultDataSource(upstream: DefaultDataSource.Factory) = upstream.createDataSource()

    /**
     * Both the cache and fallback paths return the same lazy mediaController instance, so every
     * read goes through one StreamDataSource.
     */
    private fun createCacheSource() = mediaController

    private fun createFallbackSource() = mediaController

    /**
     * With useCache true, reads go through CacheDataSource backed by the cache above. With false,
     * every source is mediaController. onCreate passes false.
     */
    fun createDataSourceFactory(useCache: Boolean): DataSource.Factory =
        if (useCache) {
            val upstream = DefaultDataSource.Factory(baseContext)
            CacheDataSource.Factory()
                .d { createDefaultDataSource(upstream) }
                .e { createCacheSource() }
                .setCache(cache)
        } else {
            DataSource.Factory { createFallbackSource() }
        }

    // Overall listening progress in percent across all chapters.
    private fun computeProgressPercent(
        duration: Long,
        currentChapterIndex: Int,
    ): Double {
        // With a single chapter, progress is the position value divided by player.h(), times 100.
        return if (chapterDurations.size == 1) {
            duration.toDouble() / player.h() * 100
        } else if (totalDuration != (0).toLong() || currentChapterIndex < 0) {
            val progress = chapterDurations.take(currentChapterIndex + 1).foldIndexed(initial = 0.0,
                operation = { i, acc, chapterDuration ->
                    val media =
                        if (i == currentChapterIndex) duration / 1000 else chapterDuration
                    acc + media
                }
            )
            progress / totalDuration * 100
        } else {
            // Reached only when totalDuration is 0 and the index is non-negative. For example,
            // index 2 of 4 chapters gives 50.0.
            currentChapterIndex.toDouble() / chapterDurations.size * 100
        }
    }

    /**
     * Coroutines for loan lookups are launched here.
     */
    private val scope = CoroutineScope(b1_2.c() + a2_2.b())

    override fun onCreate() {
        super.onCreate()

        // The media source factory wraps createDataSourceFactory(false), so playback reads go
        // through mediaController.
        player = ExoPlayer.Builder(this)
            .m(true).q(1).o(10000L).p(10000L)
            .setMediaSourceFactory(x_2.b_2(createDataSourceFactory(false)))
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .f(1)
                    .c(1).build(), false
            )
            .build()

        player.v0(object : Player.Listener {
            // Notifies the stream source and stops tracking before logging. Connectivity is
            // checked first, so an offline device logs ERROR_NO_INTERNET even if it is also on
            // mobile data.
            override fun onPlayerError(error: PlaybackException) {
                mediaController.onPlaybackError()
                playbackTracker.stopTracking()
                i10.a_2.d("Player error: ${error.message}")
                errorLogger.logError(
                    when {
                        !networkMonitor.isConnected() -> PlayerError.ERROR_NO_INTERNET.ordinal
                        networkMonitor.isMobileConnection() -> PlayerError.ERROR_NO_WIFI.ordinal
                        else -> PlayerError.ERROR_UNKNOWN.ordinal
                    }
                )
                super.onPlayerError(error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Pauses when playback reaches STATE_ENDED.
                if (playbackState == Player.STATE_ENDED) {
                    player.pause()
                }
                super.onPlaybackStateChanged(playbackState)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                super.onMediaItemTransition(mediaItem, reason)
                // Only automatic transitions at a chapter boundary honor a pending end-of-chapter
                // timer. User skips leave it pending.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && SleepTimer.isEndOfChapterPending()) {
                    player.pause()
                    SleepTimer.clearEndOfChapter()
                    playbackTracker.finish()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                playbackEvents.onPlayingChanged(isPlaying)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Tracking follows playWhenReady rather than the actual playing state.
                if (!playWhenReady) {
                    playbackTracker.stopTracking()
                } else {
                    playbackTracker.startTracking()
                }
                super.onPlayWhenReadyChanged(playWhenReady, reason)
            }
        })

        val extras = Bundle.EMPTY
        val rewindCommand = c_2.b_2()
            .b("Go back 10 seconds")
            .e(R.drawable.i_replay_10_24)
            .g(ve_2("REWIND_10", extras))
            .a()
        val forwardCommand = c_2.b_2()
            .b("Go forward 10 seconds")
            .e(R.drawable.i_forward_10_24)
            .g(ve_2("FORWARD_10", extras))
            .a()

        session =
            z7_2.b_2(this, player)
                .f(object : z7_2.d_2 {
                    override fun c(
                        session: z7_2,
                        controller: z7_2.g_2,
                    ): z7_2.e_2 {
                        // Starts from the default connection result and adds the five custom
                        // command names that f below handles.
                        val connectionResult = super.c(session, controller)
                        val availableSessionCommands =
                            connectionResult.b
                                .d()
                                .a(ve_2("REWIND_10", Bundle()))
                                .a(ve_2("PLAY_PAUSE", Bundle()))
                                .a(ve_2("PREVIOUS", Bundle()))
                                .a(ve_2("NEXT", Bundle()))
                                .a(ve_2("FORWARD_10", Bundle()))
                                .e()
                        return z7_2.e_2.a_2(session)
                            .b(availableSessionCommands)
                            .a()
                    }
                    override fun f(
                        session: z7_2,
                        controller: z7_2.g_2,
                        customCommand: ve_2,
                        args: Bundle,
                    ): ListenableFuture<bf_2> {
                        // Matches customCommand.o against the five names registered above. Any
                        // other name does nothing here and goes straight to super.
                        when (customCommand.o) {
                            "PLAY_PAUSE" -> {
                                if (player.u()) {
                                    analytics.trackEvent("EVENT_AUDIO_PAUSE_MINIPLAYER")
                                    player.pause()
                                } else {
                                    analytics.trackEvent("EVENT_AUDIO_PLAY_MINIPLAYER")
                                    player.play()
                                }
                            }

                            "PREVIOUS" -> {
                                analytics.trackEvent("EVENT_AUDIO_SKIP_CHAPTER_BACKWARD_MINIPLAYER")
                                player.N()
                            }

                            "REWIND_10" -> {
                                player.F0()
                            }

                            "NEXT" -> {
                                analytics.trackEvent("EVENT_AUDIO_SKIP_CHAPTER_FORWARD_MINIPLAYER")
                                player.j0()
                            }

                            "FORWARD_10" -> {
                                player.D0()
                            }
                        }

                        return super.f(session, controller, customCommand, args)
                    }

                    override fun d(
                        mediaSession: z7_2,
                        controller: z7_2.g_2,
                        mediaItems: MutableList<MediaItem>,
                    ): ListenableFuture<MutableList<MediaItem>> {
                        // Each new media item list resets the chapter data before it is refilled
                        // below.
                        chapterDurations.clear()
                        totalDuration = (0).toLong()
                        playbackTracker.startTracking()

                        // Maps each item to a copy built with the URI from its metadata extras. A
                        // missing DURATION extra counts as 0, and an item whose metadata has no
                        // extras bundle also counts as 0.
                        return Futures.immediateFuture(
                            mediaItems.map { mediaItem ->
                                val duration: Long = mediaItem.mediaMetadata.extras?.getLong("DURATION") ?: 0L
                                chapterDurations.add(duration)
                                totalDuration += duration
                                mediaItem.buildUpon()
                                    .i(mediaItem.mediaMetadata.extras?.getString("URI"))
                                    .build()
                            }.toMutableList()
                        )
                    }

                    override fun g(
                        session: z7_2,
                        controller: z7_2.g_2,
                        playerCommand: Int,
                    ) = run {
                        // Starts the sleep timer when command 1 arrives while session.g().u() is
                        // false and a timer is armed. For example, timerRemaining 300000 calls
                        // SleepTimer.start(300000). With END_CHAPTER selected and no time
                        // remaining, it starts until the end of the chapter.
                        if ((timerRemaining > 0 || timerOption == TimerOption.END_CHAPTER) && playerCommand == 1 && !session.g().u()) {
                            if (timerRemaining > 0)
                                SleepTimer.start(timerRemaining)
                            else
                                SleepTimer.startUntilEndOfChapter()
                            SleepTimer.setTimerOption(timerOption)
                        }
                        super.g(session, controller, playerCommand)
                    }

                    override fun i(
                        session: z7_2,
                        controller: z7_2.g_2,
                    ) {
                        // Keeps space reserved for the previous and next actions, then hands
                        // mediaButtons to session.p for this controller.
                        val sessionExtras = Bundle().apply {
                            putBoolean(
                                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS",
                                true,
                            )
                            putBoolean(
                                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT",
                                true,
                            )
                        }
                        session.r(sessionExtras)
                        session.p(
                            controller,
                            mediaButtons,
                        )
                        super.i(session, controller)
                    }
                })
                .i(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(
                            this,
                            MainActivity::class.java,
                        ).apply {
                            // Opens MainActivity with this action. NEW_TASK is needed because the
                            // intent starts from a service, and CLEAR_TOP reuses an existing
                            // MainActivity. The intent is immutable.
                            action = "action_user_open_player"
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        },
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .g(v_2.y(rewindCommand, forwardCommand))
                .h(
                    UUID.randomUUID().toString(),
                ).e()

        // Builds five buttons in this order: previous, rewind, play/pause, forward, next. The
        // play/pause icon is chosen from player.u() each time h runs.
        u(
            object : b5.p_2(this) {
                override fun h(
                    session: z7_2,
                    playerCommands: Player.Commands,
                    customLayout: v_2<c_2>,
                    setMediaNotificationControllerCommands: Boolean,
                ): v_2<c_2> = run {
                    v_2.C(
                        c_2.b_2()
                            .e(R.drawable.exo_controls_skip_previous)
                            .g(ve_2("PREVIOUS", Bundle()))
                            .a(),
                        rewindCommand,
                        c_2.b_2()
                            .e(
                                if (player.u()) {
                                    R.drawable.i_pause_24
                                } else {
                                    R.drawable.i_play_24
                                },
                            )
                            .g(ve_2("PLAY_PAUSE", Bundle()))
                            .a(),
                        forwardCommand,
                        c_2.b_2()
                            .e(R.drawable.exo_controls_skip_next)
                            .g(ve_2("NEXT", Bundle()))
                            .a(),
                    )
                }
            },
        )

        // Keeps timerRemaining and timerOption current, so the session's g override can arm the
        // timer.
        SleepTimer.addListener(timerListener)

        playbackTracker.setProgressProvider(object : PlaybackTracker.ProgressProvider {
            override fun getCurrentPlaybackInfo(): PlaybackTracker.PlaybackInfo? {
                // Stays null when there is no current item or its metadata has no extras.
                var result: PlaybackTracker.PlaybackInfo? = null
                runSafely {
                    val mediaMetadata = player.currentMediaItem?.mediaMetadata?.extras
                    mediaMetadata?.apply {
                        val recordId = getString("RECORD_ID") ?: ""
                        val loanId = getString("LOAN_ID") ?: ""
                        val reference = getString("NUBE_PLAYER_ID") ?: ""
                        // Integer division of the same position value used as
                        // inProgressChapterTime, so 65999 becomes 65.
                        val timeRead = player.i().toInt() /
                                1000

                        val inProgressChapterTime = player.i()
                        val progress = computeProgressPercent(
                            inProgressChapterTime,
                            player.w()
                        )
                        val currentChapterIndex = player.w()

                        result = PlaybackTracker.PlaybackInfo(
                            recordId = recordId,
                            loanId = loanId,
                            reference = reference,
                            timeRead = timeRead,
                            progress = progress,
                            currentChapterIndex = currentChapterIndex,
                            lastUpdateTime = lastUpdateTime,
                            timestamp = System.currentTimeMillis(),
                            isAudio = getBoolean("IS_AUDIO"),
                        )
                    }
                }
                return result
            }

            override fun onProgressCalculated() {
                lastUpdateTime = System.currentTimeMillis()
            }
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, audioFocusRequest is non-null because init builds it for those
            // versions.
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
    }

    /**
     * releaseAndStop also calls onDestroy directly, so this can run more than once. The session is
     * nulled so that a repeated call skips releasing it.
     */
    @Synchronized
    override fun onDestroy() {
        session?.o()
        session = null
        if (::player.isInitialized) {
            player.release()
        }
        stopForeground(true)
        SleepTimer.removeListener(timerListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same request or listener that onCreate registered, so focus is abandoned
            // with the object that took it.
            audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
        } else {
            audioManager.abandonAudioFocus(audioFocusListener)
        }
        playbackTracker.finish()
        // Reading cache here creates it if it was never used, then releases it.
        cache.release()
        playbackEvents.onPlayingChanged(false)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(1001)

        super.onDestroy()
    }

    override fun onTaskRemoved(intent: Intent?) {
        i10.a_2.d("onTaskRemoved %s", intent?.action)
        releaseAndStop()
        super.onTaskRemoved(intent)
    }

    override fun p(controllerInfo: z7_2.g_2): z7_2? = session

    override fun r(
        session: z7_2,
        startInForegroundRequired: Boolean,
    ) {
        i10.a_2.d("MediaPlayerService onUpdateNotification $startInForegroundRequired")
        super.r(session, startInForegroundRequired)
    }

    /**
     * Pauses through the session's player only if it.l() is true, then stops the service and runs
     * the teardown at once.
     */
    private fun releaseAndStop() {
        session?.g()?.let {
            if (it.l()) {
                it.pause()
            }
        }
        stopSelf()
        onDestroy()
    }

    /**
     * -1 means no timed sleep is pending. Values above 0 arm the timer on the next play command.
     */
    private var timerRemaining = -1L
    private var timerOption = TimerOption.DISABLED

    private val timerListener =
        object : SleepTimer.Listener {
            // Mirrors each SleepTimer change into this service's fields.
            override fun onTimerOptionChanged(timerOption: TimerOption) {
                this@MediaPlayerService.timerOption = timerOption
            }

            override fun onTimeRemainingChanged(remaining: Long) {
                timerRemaining = remaining
            }

            // End-of-chapter mode replaces any remaining time, so the g override takes its
            // END_CHAPTER path.
            override fun onEndOfChapterSelected() {
                timerRemaining = -1L
                timerOption = TimerOption.END_CHAPTER
            }

            override fun onTimerReset() {
            }

            // Pauses and clears both fields, so the next play command does not restart the timer.
            override fun onTimerFinished() {
                player.pause()
                timerRemaining = -1L
                timerOption = TimerOption.DISABLED
            }
        }

    private var audioFocusRequest: AudioFocusRequest? = null

    private val audioFocusListener =
        AudioManager.OnAudioFocusChangeListener { focus ->
            i10.a_2.d("aaaaa $focus")
            // Other focus values, such as the ducking loss, are ignored.
            when (focus) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                    // Focus lost: remember whether playback was already stopped, then pause.
                    pausedByFocus = !player.u()

                    player.pause()
                }

                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Start or continue playback.
                    if (!pausedByFocus && (!baseContext.isInCall() || pausedByFocus)) {
                        player.play()
                    }
                }
            }
        }

    private val audioManager: AudioManager by inject()

    /**
     * Four buttons without play/pause, passed to each controller in the session's i callback.
     */
    private val mediaButtons: List<c_2> = listOf(
        c_2.b_2()
            .e(R.drawable.exo_controls_skip_previous)
            .g(ve_2("PREVIOUS", Bundle()))
            .a(),
        c_2.b_2()
            .e(R.drawable.i_replay_10_24)
            .g(ve_2("REWIND_10", Bundle()))
            .a(),
        c_2.b_2()
            .e(R.drawable.i_forward_10_24)
            .g(ve_2("FORWARD_10", Bundle()))
            .a(),
        c_2.b_2()
            .e(R.drawable.exo_controls_skip_next)
            .g(ve_2("NEXT", Bundle()))
            .a(),
    )

    /**
     * Runs after the property initializers above it, so audioFocusListener already exists when it
     * is attached to the request.
     */
    init {
        audioFocusRequest =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            } else {
                null
            }
    }

    companion object
}
