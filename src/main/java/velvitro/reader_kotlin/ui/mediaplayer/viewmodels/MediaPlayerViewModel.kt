/*
 * Connects the player screen to a MediaPlayer taken from PlayerStrategyHelper or passed to init,
 * and exposes playback, progress, chapters, bookmarks, dialog, sleep-timer and navigation state as
 * StateFlows. Player callbacks come in through `listener` and sleep-timer events through
 * `sleepTimerListener`; connect or init registers them, and disconnect, onCleared and onDestroy
 * remove them. While media plays, a java.util.Timer reads the player every 500 ms and publishes
 * ProgressUiState on the main thread, and a one-shot timer hides the controls after 5 s.
 * initValues stores record fields (chapter, progress, cover, streaming flag) that later bookmark,
 * speed and analytics calls read. User actions drive the player, track an audio or video analytics
 * event, and save bookmarks, speed and statistics through use cases.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import accessibility.HighContrast
import analytics.Analytics
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import entities.Bookmark
import entities.LoanRecord
import entities.MediaSetting
import es.velvitro.odiloapp.R
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.logError
import mediausecases.CheckLastUsedUseCase
import mediausecases.DeleteBookmarkUseCase
import mediausecases.GetBookmarksUseCase
import mediausecases.GetLocalCover
import mediausecases.GetPendingMediaPlayerAlertUseCase
import mediausecases.PostBookmarksUseCase
import mediausecases.SetMediaSettingUseCase
import mediausecases.SetPendingMediaPlayerAlertUseCase
import network.NetworkUtils
import velvitro.reader_kotlin.ui.commons.viewmodel.ScopedViewModel
import velvitro.reader_kotlin.ui.mediaplayer.views.SleepTimerOptions.TimerOption
import velvitro.reader_kotlin.ui.mediaplayer.views.SpeedDialog.PlaybackSpeed
import player.MediaPlayer
import player.PlayerStrategyHelper
import playererrors.ErrorType
import playerservice.BackgroundHelper
import playback.SleepTimer
import records.GetRecordUseCase
import statistics.SendPendingStatisticsUseCase
import timber.log.Timber
import utils.formatTime
import utils.runOnMainThread
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class MediaPlayerViewModel(
    uiDispatcher: CoroutineDispatcher,
    private val analytics: Analytics,
    private val getBookmarks: GetBookmarksUseCase,
    private val postBookmarks: PostBookmarksUseCase,
    private val deleteBookmark: DeleteBookmarkUseCase,
    private val checkLastUsedUseCase: CheckLastUsedUseCase,
    private val playerStrategyHelper: PlayerStrategyHelper,
    private val getPendingMediaPlayerAlertUseCase: GetPendingMediaPlayerAlertUseCase,
    private val setPendingMediaPlayerAlertUseCase: SetPendingMediaPlayerAlertUseCase,
    private val networkUtils: NetworkUtils,
    private val isHighContrast: HighContrast,
    private val sendPendingStatisticsUseCase: SendPendingStatisticsUseCase,
    private val setMediaSettingUseCase: SetMediaSettingUseCase,
    private val getLocalCover: GetLocalCover,
    private val getRecordUseCase: GetRecordUseCase,
    private val backgroundHelper: BackgroundHelper
) : ScopedViewModel(uiDispatcher) {

    /**
     * Main screen state. Every write goes through update { copy(...) }, so writers from timers,
     * coroutines and player callbacks each change only their own fields.
     */
    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Null means no dialog is open. updateScreenStatus keeps the controls visible while this is
     * non-null.
     */
    private val _dialogState = MutableStateFlow<DialogType?>(null)
    val dialogToShow: StateFlow<DialogType?> = _dialogState.asStateFlow()

    private val _bookmarksState = MutableStateFlow(BookmarksUiState())
    val bookmarksState: StateFlow<BookmarksUiState> = _bookmarksState.asStateFlow()

    /**
     * Positions in this list are the chapter indexes that the player's chapterIndex, seekToChapter
     * and bookmark chapterIndex refer to. onChaptersLoaded replaces it as a whole.
     */
    private var _chaptersState = MutableStateFlow(ChaptersUiState())
    val chaptersState: StateFlow<ChaptersUiState> = _chaptersState.asStateFlow()

    /**
     * Durations and positions in milliseconds, read from the player.
     */
    private val _progressState = MutableStateFlow(ProgressUiState())
    val progressUiState: StateFlow<ProgressUiState> = _progressState.asStateFlow()

    /**
     * A non-null pair asks the view to open the record, with the audio flag. navigationStateDone
     * resets it to null, because a StateFlow replays its last value to new collectors.
     */
    private val _navigationState = MutableStateFlow<Pair<LoanRecord, Boolean>?>(null)
    val navigationState: StateFlow<Pair<LoanRecord, Boolean>?> = _navigationState.asStateFlow()

    /**
     * Set by connect, init and onMiniPlayerClick. Every use is null-safe, so calls made before one
     * of these do nothing to playback.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Makes release run at most once across onCleared and onDestroy.
     */
    private var isReleased = false
    private var isStreamig = false

    /**
     * Null means no configuration change was recorded. onVideoResume reads the value and then
     * clears it.
     */
    private var isVideoPlayingBeforeConfigurationChanged: Boolean? = null
    /**
     * Non-null only while the auto-hide countdown runs. onScreenClicked reads null as "controls
     * hidden".
     */
    private var screenTimer: Timer? = null
    private val screenTimerDelay = 5000L

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so readProgress replaces this
     * instance each time polling restarts.
     */
    private var myTimer = Timer()
    private val listener: MediaPlayer.Listener = object : MediaPlayer.Listener {
        // Publishes the underlying Player to the UI. With TalkBack enabled the player is paused
        // instead of started.
        override fun onPlayRequested() {
            _state.update { it.copy(player = mediaPlayer?.player) }
            if (!talkBackEnabled) {
                mediaPlayer?.play()
            } else {
                mediaPlayer?.pause()
            }
        }

        // Playing starts the 500 ms progress polling. Stopping cancels it, so progress values
        // freeze while paused.
        override fun onPlayingChanged(playing: Boolean) {
            Timber.d("player: playing change $playing")
            _state.update { it.copy(isPlaying = playing) }
            if (playing) {
                readProgress()
            } else {
                myTimer.cancel()
            }
        }

        // The media id must equal the string form of some chapter id, because first {} throws when
        // nothing matches.
        override fun onMediaChanged(mediaId: String) {
            Timber.d("player media changed id $mediaId ${mediaPlayer?.duration}")
            this@MediaPlayerViewModel._chaptersState.value.chapters.first { it.id.toString() == mediaId }.let {
                updateStatesWithChapter(it)
            }
        }

        override fun onInitValues(initValues: MediaPlayer.InitValues) {
            this@MediaPlayerViewModel.saveInitValues(initValues)
        }

        override fun onError(code: Int) {
            this@MediaPlayerViewModel.showError(code)
        }

        // The data class compares list contents, so bookmarks reload only when the chapter list
        // really changes. The UI then moves to the player's chapterIndex if that index is inside
        // the new list.
        override fun onChaptersLoaded(chaptersData: List<MediaPlayer.Chapter>) {
            if (_chaptersState.value != ChaptersUiState(chaptersData)) {
                _chaptersState.value = ChaptersUiState(chaptersData)
                getBookmarks()
            } else {
                _chaptersState.value = ChaptersUiState(chaptersData)
            }
            mediaPlayer?.let {
                val index = it.chapterIndex
                if (index < chaptersData.size)
                    updateStatesWithChapter(chaptersData[index])
            }
        }

        override fun onChapterChanged(index: Int) {
            // index must be a valid position in the current chapter list.
            updateStatesWithChapter(_chaptersState.value.chapters[index])
        }

        override fun onLoadingChanged(loading: Boolean) {
            if (loading) launch { _state.update { it.copy(isLoading = true) } } else launch { _state.update { it.copy(isLoading = false) } }
        }

        // Marks the UI as stopped, sets playWhenReady to true and stops progress polling.
        override fun onStop() {
            _state.update {
                it.copy(
                    isPlaying = false,
                    isStop = true
                )
            }
            mediaPlayer?.playWhenReady = true
            myTimer.cancel()
        }

        override fun onSeek(position: Long) {}
    }
    /**
     * -1 means nothing is pending. A positive value is a sleep duration chosen while paused, and
     * play() starts it.
     */
    private var pendingSleepDuration: Long = -1
    /**
     * Copies events from the shared SleepTimer object into _timerState.
     */
    private val sleepTimerListener: SleepTimer.Listener = object : SleepTimer.Listener {
        // remaining is in milliseconds and is shown through formatTime.
        override fun onTimerTick(remaining: Long) {
            _timerState.update {
                it.copy(
                    isSet = true,
                    remainingTime = remaining,
                    remainingTimeFormatted = formatTime(context, remaining, true)
                )
            }
        }

        // Resets the state to its defaults: not set, option DISABLED.
        override fun onTimerFinished() {
            _timerState.update {
                TimerUiState()
            }
        }

        override fun onTimerCancelled() {
            _timerState.update {
                it.copy(
                    isSet = false
                )
            }
        }

        override fun onEndOfChapter() {
            _timerState.update {
                it.copy(
                    isSet = true,
                    untilFinishChapter = true,
                    timerOption = TimerOption.END_CHAPTER
                )
            }
        }

        override fun onTimerOptionChanged(timerOption: TimerOption) {
            _timerState.update {
                it.copy(
                    timerOption = timerOption
                )
            }
        }
    }
    /**
     * Index into chaptersState.chapters. updateStatesWithChapter, onBookmarkSelected and
     * onChapterSelected keep it current. Bookmark filtering and the end-of-book checks in play and
     * updateProgressPlayer read it.
     */
    private var currentChapter = 0
    private var isAudio = false
    private var progress: Long = 0

    /**
     * Filled from InitValues by saveInitValues.
     */
    private var checkoutId = 0
    private var length: Long = 0
    private var lastUsedDate: Long = 0
    /**
     * Set by initValues after saveInitValues has run. onPlayRequested reads it.
     */
    private var talkBackEnabled = false
    private var _timerState = MutableStateFlow(TimerUiState())
    val timerState: StateFlow<TimerUiState> = _timerState.asStateFlow()

    /**
     * Takes the current player, registers the listener, then collects the stored pending alert.
     * The alert is an ordinal into ErrorType.values(), the same form confirmErrorShown writes.
     * Finally starts progress polling and subscribes to the sleep timer.
     */
    fun connect() {
        mediaPlayer = playerStrategyHelper.get()
        mediaPlayer?.addListener(listener)

        viewModelScope.launch {
            getPendingMediaPlayerAlertUseCase.invoke().collect { alert ->
                _state.update { it.copy(errorType = ErrorType.values()[alert]) }
            }
        }

        readProgress()
        SleepTimer.addListener(sleepTimerListener)
    }

    /**
     * Removes only the player listener. Sleep-timer updates and progress polling continue until
     * disconnect.
     */
    fun stopView() {
        mediaPlayer?.removeListener(listener)
    }

    /**
     * With the default keepPlaying = true, playback keeps running after the screen detaches. With
     * false, playWhenReady is cleared.
     */
    fun disconnect(keepPlaying: Boolean = true) {
        SleepTimer.removeListener(sleepTimerListener)
        myTimer.cancel()
        Timber.d("Media player: disconnect")
        mediaPlayer?.removeListener(listener)
        if (!keepPlaying) mediaPlayer?.playWhenReady = false
    }

    /**
     * Takes a player directly instead of asking PlayerStrategyHelper. It starts polling, the
     * sleep-timer subscription and the control auto-hide; it does not add `listener`.
     */
    fun init(mediaPlayer: MediaPlayer) {
        this.mediaPlayer = mediaPlayer
        readProgress()
        SleepTimer.addListener(sleepTimerListener)
        startScreenTimer()
    }

    private var author = ""

    private var recordId = ""

    private var coverUrl = ""


    /**
     * saveInitValues must run before getLastUsed, because getLastUsed passes the cached
     * lastUsedDate, currentChapter and progress. play() is called only when the values say the
     * media is not yet loaded.
     */
    fun initValues(initValues: MediaPlayer.InitValues, talkBackEnabled: Boolean) {
        mediaPlayer?.initValues = initValues
        saveInitValues(initValues)
        getLastUsed(initValues.recordId)
        this.talkBackEnabled = talkBackEnabled
        Timber.d("player initValues chapter $currentChapter")
        mediaPlayer?.setPlaybackSpeed(initValues.speed)
        if (!initValues.isLoaded) play()
        launch {
            _state.update { it.copy(speed = initValues.speed) }
        }
    }

    /**
     * Called from initValues and from the player's onInitValues callback. The cached coverUrl uses
     * the local cover from getLocalCover when there is one, else initValues.coverUrl. The
     * background is white in high contrast and the default player color otherwise.
     */
    private fun saveInitValues(initValues: MediaPlayer.InitValues) {
        recordId = initValues.recordId
        checkoutId = initValues.checkoutId
        length = initValues.length
        author = initValues.author
        coverUrl = getCoverUri(recordId) ?: initValues.coverUrl
        currentChapter = initValues.currentChapter
        progress = initValues.progress
        lastUsedDate = initValues.lastUsedDate
        isAudio = initValues.isAudio
        isStreamig = initValues.isStreaming
        _state.update {
            it.copy(
                isAudio = this.isAudio,
                title = initValues.title,
                coverUrl = initValues.coverUrl,
                background = ContextCompat.getDrawable(
                    context,
                    if (isHighContrast()) R.color.white else R.color.background_player_force
                ),
                miniplayerBackground = ContextCompat.getColor(
                    context,
                    if (isHighContrast()) R.color.white else R.color.background_player_force
                ),
                speed = initValues.speed
            )
        }
        // The chapter list can still be empty if onChaptersLoaded has not fired. The range check
        // keeps the index lookup in bounds.
        val chapters = chaptersState.value.chapters
        if (chapters.isNotEmpty() && currentChapter >= 0 && currentChapter < chapters.size) {
            updateStatesWithChapter(chapters[currentChapter])
        }
        // Only audio without high contrast swaps the static background for a gradient, which
        // arrives asynchronously.
        if (isAudio && !isHighContrast()) {
            loadGradientBackground(initValues.coverUrl)
        }
    }

    private fun getCoverUri(recordId: String): String? {
        return getLocalCover(recordId)
    }

    /**
     * Errors from the gradient flow are dropped, so the static background set by saveInitValues
     * stays.
     */
    private fun loadGradientBackground(coverUrl: String) {
        launch {
            backgroundHelper.getGradientBackground(coverUrl)
                .catch { }
                .collect { background ->
                    _state.update { it.copy(background = background) }
                }
        }
    }

    // Linear interpolation of every ARGB channel between the two colors.
    private fun mixColors(startColor: Int, endColor: Int, ratio: Float): Int {
        Timber.d("Colors: start mixing")
        val startAlpha = startColor shr 24 and 0xff
        val startRed = startColor shr 16 and 0xff
        val startGreen = startColor shr 8 and 0xff
        val startBlue = startColor and 0xff
        val mixed = (startBlue + ratio * ((endColor and 0xff) - startBlue)).toInt() or
            ((startAlpha + ((endColor shr 24 and 0xff) - startAlpha) * ratio).toInt() shl 24) or
            ((startRed + ((endColor shr 16 and 0xff) - startRed) * ratio).toInt() shl 16) or
            ((startGreen + ((endColor shr 8 and 0xff) - startGreen) * ratio).toInt() shl 8)
        Timber.d("Colors: end mixing $mixed")
        return mixed
    }

    private fun getLastUsed(recordId: String) {
        viewModelScope.launch {
            // The empty collect {} only runs the flow; its values are ignored.
            checkLastUsedUseCase(recordId, lastUsedDate, currentChapter, progress).collect { }
        }
    }

    /**
     * Does nothing without chapters. The record id comes from the last chapter. Each emission
     * stores the bookmarks and then refreshes progress, so the bookmark markers redraw.
     */
    private fun getBookmarks(): Job = viewModelScope.launch {
        if (chaptersState.value.chapters.isEmpty()) return@launch
        getBookmarks.invoke(chaptersState.value.chapters.last().recordId)
            .onEach { bookmarks ->
                _bookmarksState.update { it.copy(bookmarks = bookmarks) }
            }
            .collect { updateProgressPlayer() }
    }

    // Positions of the current chapter's bookmarks as a percentage of the media duration.
    private fun getCurrentBookmarks(bookmarks: List<Bookmark>): List<Int> {
        // bookmark.time is in seconds and duration in milliseconds. Example: time 30 and duration
        // 120000 give 30 * 100000 / 120000 = 25. With no player the duration is taken as 1 ms.
        return bookmarks.filter { it.chapterIndex == currentChapter }.map { bookmark ->
            val duration = mediaPlayer?.duration ?: 1L
            if (duration == 0L) 0 else (bookmark.time * 100 * 1000 / duration).toInt()
        }
    }

    /**
     * Cancelling first keeps only one polling timer alive. It fires at once, then every 500 ms.
     * TimerTask runs on the timer's own thread, so runOnMainThread moves the update to the main
     * thread.
     */
    private fun readProgress() {
        myTimer.cancel()
        myTimer = Timer()
        myTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnMainThread { updateProgressPlayer() }
            }
        }, 0L, 500L)
    }

    /**
     * Publishes duration, position, buffer and bookmark markers.
     */
    private fun updateProgressPlayer() {
        mediaPlayer?.let {
            _progressState.value = ProgressUiState(
                it.duration,
                it.position,
                it.bufferedPosition,
                getCurrentBookmarks(bookmarksState.value.bookmarks)
            )
            // The pause fires only when position exactly equals duration, on the last chapter,
            // while the UI shows playing.
            if (it.duration == it.position && currentChapter == _chaptersState.value.chapters.size - 1 &&
                state.value.isPlaying
            ) {
                pause()
            }
        }
    }

    /**
     * indexOf uses data class equality and gives -1 for a chapter not in the list.
     * chapter.duration is in seconds, so 90 becomes a length of 90000 ms. currentChapter is
     * assigned after both updates.
     */
    private fun updateStatesWithChapter(chapter: MediaPlayer.Chapter) {
        _state.update {
            it.copy(
                chapterTitle = chapter.title,
                chapterIndex = _chaptersState.value.chapters.indexOf(chapter),
                lastChapter = chaptersState.value.chapters.indexOf(chapter) == chaptersState.value.chapters.size - 1
            )
        }
        Timber.d("mediaplayerprogress updateState chapter")
        _progressState.update {
            it.copy(
                length = chapter.duration * 1000,
                progress = mediaPlayer?.position ?: 0L,
                bufferProgress = mediaPlayer?.bufferedPosition ?: 0L,
                currentChapterBookmarks = getCurrentBookmarks(_bookmarksState.value.bookmarks)
            )
        }
        currentChapter = chaptersState.value.chapters.indexOf(chapter)
    }

    /**
     * For streaming media, no connection gives ERROR_NO_INTERNET and a Wi-Fi requirement gives
     * ERROR_NO_WIFI. Every other case is logged with the title and becomes ERROR_UNKNOWN. Clearing
     * playWhenReady keeps the player from resuming by itself.
     */
    private fun showError(code: Int = 0) {
        _state.update {
            val errorType = if (isStreamig && !networkUtils.isConnected()) {
                ErrorType.ERROR_NO_INTERNET
            } else if (isStreamig && networkUtils.isWifiRequired()) {
                ErrorType.ERROR_NO_WIFI
            } else {
                logError("MediaPlayerViewModel", "Media player error: $code record: ${it.title}")
                ErrorType.ERROR_UNKNOWN
            }
            it.copy(isPlaying = false, isInternetError = isStreamig, errorType = errorType)
        }
        mediaPlayer?.playWhenReady = false
    }

    /**
     * Clears the error in memory and stores NONE's ordinal, so the alert collected in connect does
     * not come back.
     */
    fun confirmErrorShown() {
        _state.update {
            it.copy(errorType = ErrorType.NONE)
        }
        setPendingMediaPlayerAlertUseCase(ErrorType.NONE.ordinal)
    }

    /**
     * The accessible layout never auto-hides. Any earlier countdown is replaced. The update runs
     * on the main thread after 5000 ms.
     */
    private fun startScreenTimer() {
        if (state.value.showAccessibleLayout) return
        screenTimer?.cancel()
        screenTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnMainThread { updateScreenStatus() }
                }
            }, screenTimerDelay)
        }
    }

    /**
     * Clearing screenTimer lets the next tap show the controls again. An open dialog keeps them
     * visible.
     */
    private fun updateScreenStatus() {
        if (state.value.showAccessibleLayout) return
        screenTimer?.cancel()
        screenTimer = null
        if (_dialogState.value != null) {
            _state.update { it.copy(showControls = true) }
        } else {
            _state.update { it.copy(showControls = false) }
        }
    }

    /**
     * Toggles the controls. If hidden, shows them and starts the countdown. If shown, hides them
     * and cancels the countdown.
     */
    fun onScreenClicked() {
        if (state.value.showAccessibleLayout) return
        if (screenTimer == null) {
            _state.update { it.copy(showControls = true) }
            startScreenTimer()
        } else {
            screenTimer?.cancel()
            screenTimer = null
            _state.update { it.copy(showControls = false) }
        }
    }

    /**
     * Turning the accessible layout on stops any running countdown. startScreenTimer then does
     * nothing while it stays on.
     */
    fun setIsLayoutAccessibleEnabled(enabled: Boolean) {
        _state.update { it.copy(showAccessibleLayout = enabled) }
        screenTimer?.cancel()
        screenTimer = null
    }

    /**
     * Playback position in whole seconds, captured when the add-bookmark dialog opens.
     */
    private var bookmarkTime: Long = 0

    fun onAddBookmarkDialogOpened() {
        bookmarkTime = (mediaPlayer?.position ?: 0L) / 1000
    }

    /**
     * Captures the position before pausing and opening the dialog, so the bookmark marks the
     * moment the option was chosen.
     */
    fun onAddBookmarkOptionClicked() {
        onAddBookmarkDialogOpened()
        pause()
        this@MediaPlayerViewModel._dialogState.value = DialogType.ADD_BOOKMARK
    }

    /**
     * Needs at least one chapter, because last() throws on an empty list. A non-null result
     * replaces the list in reversed order (asReversed is a view). A null result keeps the current
     * list, and errors are dropped.
     */
    fun onBookmarkAdded(title: String): Job = launch {
        analytics.track(
            if (isAudio) {
                "EVENT_ADD_BOOKMARK_MEDIA_AUDIO"
            } else {
                "EVENT_ADD_BOOKMARK_MEDIA_VIDEO"
            }
        )
        val bookmark = Bookmark(
            id = UUID.randomUUID().toString(),
            recordId = _chaptersState.value.chapters.last().recordId,
            checkoutId = "",
            name = title,
            chapterIndex = currentChapter,
            time = bookmarkTime,
            createDate = "",
            synced = false,
            synchronizable = false
        )
        postBookmarks(bookmark).catch { }
            .collect {
                _bookmarksState.update { currentState ->
                    if (it != null) {
                        currentState.copy(bookmarks = it.asReversed())
                    } else {
                        currentState
                    }
                }
            }
    }

    /**
     * position indexes the bookmark list as it is now. That snapshot is captured before the
     * coroutine starts, and each emission of the delete flow removes that index from it and then
     * redraws the markers.
     */
    fun onBookmarkDeleted(position: Int) {
        analytics.track(
            if (isAudio) {
                "EVENT_DELETE_BOOKMARK_MEDIA_AUDIO"
            } else {
                "EVENT_DELETE_BOOKMARK_MEDIA_VIDEO"
            }
        )
        val bookmarks = _bookmarksState.value.bookmarks
        val bookmark = bookmarks[position]
        launch {
            deleteBookmark(bookmark).collect {
                _bookmarksState.update { state ->
                    state.copy(bookmarks = bookmarks.filterIndexed { index, _ -> index != position })
                }
                updateProgressPlayer()
            }
        }
    }

    /**
     * Bookmark time is in seconds, so 75 seeks to 75000 ms in the bookmark's chapter. The bottom
     * view is then hidden.
     */
    fun onBookmarkSelected(bookmark: Bookmark) {
        analytics.track(if (isAudio) {
                "EVENT_GO_TO_AUDIO_FROM_BOOKMARK"
            } else {
            "EVENT_GO_TO_VIDEO_FROM_BOOKMARK"
        })
        mediaPlayer?.let {
            currentChapter = bookmark.chapterIndex
            it.seekToChapter(currentChapter, bookmark.time * 1000)
            _state.update { state ->
                state.copy(showBottomView = false)
            }
        }
    }

    fun navigationStateDone() {
        _navigationState.value = null
    }

    fun onTimerOptionClicked() {
        this._dialogState.value = DialogType.TIMER
    }

    fun onClosePlayer() {
        mediaPlayer?.stop()
    }

    fun onChapterOptionClicked() {
        this._dialogState.value = DialogType.CHAPTERS
    }

    /**
     * The chapter is found by chapterNumber and trackNumber, not by object equality, and the index
     * is -1 if nothing matches. Seeking to the start happens only when the chosen chapter differs
     * from currentChapter.
     */
    fun onChapterSelected(mediaData: MediaPlayer.Chapter) {
        analytics.track(if (isAudio) "EVENT_GO_TO_AUDIO_FROM_TOC" else "EVENT_GO_TO_VIDEO_FROM_TOC")
        val mediaPlayer = mediaPlayer ?: return
        val itemIndex = chaptersState.value.chapters.indexOfFirst {
            it.chapterNumber == mediaData.chapterNumber && it.trackNumber == mediaData.trackNumber
        }
        if (currentChapter != itemIndex) {
            currentChapter = itemIndex
            mediaPlayer.seekToChapter(itemIndex, 0)
        }
        Timber.d("chapter selected: $currentChapter")
    }

    fun onSpeedOptionClicked() {
        this._dialogState.value = DialogType.SPEED
    }

    /**
     * Applies the speed, saves it for this record, then publishes it to the UI 100 ms later.
     */
    fun onSpeedRateTouched(speed: Float) {
        analytics.track(getEventForSpeedSelected(speed, isAudio))
        this.mediaPlayer?.setPlaybackSpeed(speed)
        saveSpeed(speed)
        launch {
            delay(100)
            _state.update {
                it.copy(speed = speed)
            }
        }
    }

    fun saveSpeed(speed: Float) {
        viewModelScope.launch {
            // collect() only runs the save flow; its values are ignored.
            setMediaSettingUseCase(MediaSetting(recordId, speed)).collect()
        }
    }

    /**
     * Floats are compared exactly with each PlaybackSpeed value. Any other value gives an event
     * name that includes the raw speed.
     */
    private fun getEventForSpeedSelected(speed: Float, isAudio: Boolean): String = when (speed) {
        PlaybackSpeed.SPEED_025.value -> if (isAudio) "EVENT_AUDIO_SPEED_025X" else "EVENT_VIDEO_SPEED_025X"
        PlaybackSpeed.SPEED_050.value -> if (isAudio) "EVENT_AUDIO_SPEED_05X" else "EVENT_VIDEO_SPEED_05X"
        PlaybackSpeed.SPEED_075.value -> if (isAudio) "EVENT_AUDIO_SPEED_075X" else "EVENT_VIDEO_SPEED_075X"
        PlaybackSpeed.SPEED_100.value -> if (isAudio) "EVENT_AUDIO_SPEED_10X" else "EVENT_VIDEO_SPEED_10X"
        PlaybackSpeed.SPEED_125.value -> if (isAudio) "EVENT_AUDIO_SPEED_125X" else "EVENT_VIDEO_SPEED_125X"
        PlaybackSpeed.SPEED_150.value -> if (isAudio) "EVENT_AUDIO_SPEED_15X" else "EVENT_VIDEO_SPEED_15X"
        PlaybackSpeed.SPEED_175.value -> if (isAudio) "EVENT_AUDIO_SPEED_175X" else "EVENT_VIDEO_SPEED_175X"
        PlaybackSpeed.SPEED_200.value -> if (isAudio) "EVENT_AUDIO_SPEED_20X" else "EVENT_VIDEO_SPEED_20X"
        else -> "EVENT_SPEED_UNKNOWN_$speed"
    }

    /**
     * Closing a dialog restarts the auto-hide countdown that updateScreenStatus held off while it
     * was open.
     */
    fun onDismissDialog() {
        this._dialogState.value = null
        startScreenTimer()
    }

    /**
     * The shared timer counts down only while media plays. If paused, the duration is kept in
     * pendingSleepDuration and play() starts it.
     */
    fun onTimerSet(timeInMillis: Long, timerOption: TimerOption) {
        analytics.track(if (isAudio) "EVENT_AUDIO_SLEEP_TIMER_BY_TIME" else "EVENT_VIDEO_SLEEP_TIMER_BY_TIME")
        _timerState.update {
            it.copy(
                isSet = true,
                remainingTime = timeInMillis,
                untilFinishChapter = false,
                remainingTimeFormatted = formatTime(context, timeInMillis, true),
                timerOption = timerOption
            )
        }
        SleepTimer.setTimerOption(timerOption)
        if (mediaPlayer?.isPlaying == true) {
            SleepTimer.start(timeInMillis)
        } else {
            pendingSleepDuration = timeInMillis
        }
    }

    /**
     * End-of-chapter mode uses remainingTime -1 and drops any pending timed duration.
     */
    fun onTimerSetUntilFinishChapter() {
        analytics.track(if (isAudio) "EVENT_AUDIO_SLEEP_TIMER_BY_CHAPTERS_END" else "EVENT_VIDEO_SLEEP_TIMER_BY_CHAPTERS_END")
        _timerState.update {
            it.copy(
                isSet = true,
                remainingTime = -1,
                untilFinishChapter = true,
                timerOption = TimerOption.END_CHAPTER
            )
        }
        SleepTimer.untilChapterEnd()
        pendingSleepDuration = -1
    }

    /**
     * Resets the UI, cancels the shared timer and drops any pending duration.
     */
    fun onTimerStop() {
        analytics.track(if (isAudio) "EVENT_AUDIO_REMOVE_SLEEP_TIMER" else "EVENT_VIDEO_REMOVE_SLEEP_TIMER")
        _timerState.update {
            it.copy(
                isSet = false,
                remainingTime = -1,
                untilFinishChapter = false,
                timerOption = TimerOption.DISABLED
            )
        }
        SleepTimer.cancel()
        pendingSleepDuration = -1
    }

    /**
     * position is in milliseconds.
     */
    fun onSeekTo(position: Int) {
        analytics.track(if (isAudio) "EVENT_AUDIO_PROGRESS_BAR" else "EVENT_VIDEO_PROGRESS_BAR")
        mediaPlayer?.seekTo(position.toLong())
    }

    /**
     * Fetches the current player again and prefers its record id over the cached one. isLoading is
     * cleared here only on error. Success hands the record to the view through navigationState.
     */
    fun onMiniPlayerClick() {
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            mediaPlayer = playerStrategyHelper.get()
            val id = mediaPlayer?.initValues?.recordId ?: recordId
            getRecordUseCase(id, false)
                .catch { _state.update { it.copy(isLoading = false) } }
                .collect { record ->
                    _navigationState.value = record to isAudio
                }
        }
    }

    /**
     * Records whether video was playing. onVideoResume restores that state.
     */
    fun onConfigurationChanged() {
        isVideoPlayingBeforeConfigurationChanged = mediaPlayer?.isPlaying
    }

    /**
     * A recorded state is restored once and then cleared. With none recorded, a paused player is
     * resumed; with no player nothing happens.
     */
    fun onVideoResume() {
        val wasPlaying = isVideoPlayingBeforeConfigurationChanged
        if (wasPlaying != null) {
            if (wasPlaying) {
                play()
            } else {
                pause()
            }
            isVideoPlayingBeforeConfigurationChanged = null
            return
        }
        if (mediaPlayer?.isPlaying == false) {
            play()
        }
    }

    /**
     * Uses the UI flag when there is no player.
     */
    fun playPause() {
        val isPlaying = mediaPlayer?.isPlaying ?: _state.value.isPlaying
        if (!isPlaying) {
            play()
        } else {
            pause()
        }
    }

    /**
     * Replays from the start when the last chapter has finished. Example: position 3600000 and
     * duration 3600000 on the last chapter seek to chapter 0 at 0. A sleep timer chosen while
     * paused starts here and is then cleared.
     */
    fun play() {
        _state.update {
            it.copy(isPlaying = true)
        }
        analytics.track(if (isAudio) "EVENT_AUDIO_PLAY" else "EVENT_VIDEO_PLAY")
        mediaPlayer?.apply {
            val lastChapterFinished = position >= duration
            val isLastChapter = currentChapter == _chaptersState.value.chapters.size - 1
            if (lastChapterFinished && isLastChapter) {
                this.seekToChapter(0, 0)
            }
            play()
        }
        if (pendingSleepDuration > 0) {
            SleepTimer.start(pendingSleepDuration)
            pendingSleepDuration = -1
        }
    }

    /**
     * Pausing also pauses the shared sleep timer. With no player held, it pauses the helper's
     * current Player instead.
     */
    fun pause() {
        SleepTimer.pause()
        _state.update {
            it.copy(isPlaying = false)
        }
        analytics.track(if (isAudio) "EVENT_AUDIO_PAUSE" else "EVENT_VIDEO_PAUSE")
        mediaPlayer?.pause() ?: playerStrategyHelper.get()?.player?.pause()
    }

    fun stop() {
        mediaPlayer?.stop()
        _state.update {
            it.copy(isPlaying = false, isStop = true)
        }
    }

    /**
     * Jumps JUMP_SIZE ms but never past the end. Example: duration 60000 and position 55000 give
     * seekTo(60000). Progress is refreshed at once instead of waiting for the next poll.
     */
    fun forward() {
        analytics.track(if (isAudio) "EVENT_AUDIO_SKIP_10S_FORWARD" else "EVENT_VIDEO_SKIP_10S_FORWARD")
        mediaPlayer?.apply {
            if (duration > position + JUMP_SIZE) {
                seekTo(position + JUMP_SIZE)
            } else {
                seekTo(duration)
            }
        }
        updateProgressPlayer()
    }

    /**
     * Jumps back JUMP_SIZE ms, clamped at 0. Example: position 4000 gives seekTo(0).
     */
    fun rewind() {
        analytics.track(if (isAudio) "EVENT_AUDIO_SKIP_10S_BACKWARD" else "EVENT_VIDEO_SKIP_10S_BACKWARD")
        mediaPlayer?.apply {
            if (position > JUMP_SIZE) {
                seekTo(position - JUMP_SIZE)
            } else {
                seekTo(0)
            }
        }
        updateProgressPlayer()
    }

    fun next() {
        analytics.track(if (isAudio) "EVENT_AUDIO_SKIP_CHAPTER_FORWARD" else "EVENT_VIDEO_SKIP_CHAPTER_FORWARD")
        mediaPlayer?.next()
    }

    fun previous() {
        analytics.track(if (isAudio) "EVENT_AUDIO_SKIP_CHAPTER_BACKWARD" else "EVENT_VIDEO_SKIP_CHAPTER_BACKWARD")
        mediaPlayer?.previous()
    }

    /**
     * Sends pending statistics only when the player is not playing, and drops any error.
     */
    fun sendForcePendingStats() {
        if (mediaPlayer?.isPlaying != true) {
            viewModelScope.launch {
                sendPendingStatisticsUseCase(true, true)
                    .catch { }
                    .collect { }
            }
        }
    }

    /**
     * Detaches both listeners and stops polling. Only video players are released here; audio is
     * left running.
     */
    override fun onCleared() {
        super.onCleared()
        mediaPlayer?.removeListener(listener)
        SleepTimer.removeListener(sleepTimerListener)
        myTimer.cancel()
        if (!isAudio && !isReleased) {
            mediaPlayer?.release()
            isReleased = true
        }
    }



    /**
     * Releases the player whether it holds audio or video, at most once, because isReleased is
     * shared with onCleared.
     */
    fun onDestroy() {
        if (!isReleased) {
            mediaPlayer?.removeListener(listener)
            mediaPlayer?.release()

            isReleased = true
        }
    }

    /**
     * showControls starts as null, meaning no show or hide decision yet; onScreenClicked and
     * updateScreenStatus then set it.
     */
    data class PlayerUiState(
        val isPlaying: Boolean = false,
        val isTimerSet: Boolean = false,
        val isLoading: Boolean = false,
        val isAudio: Boolean = true,
        val title: String = "",
        val chapterTitle: String = "",
        val chapterIndex: Int = 0,
        val coverUrl: String = "",
        val background: Drawable? = null,
        val miniplayerBackground: Int = 0,
        val showBottomView: Boolean = false,
        val speed: Float = 1F,
        val isInternetError: Boolean = false,
        val errorType: ErrorType = ErrorType.NONE,
        val isStop: Boolean = false,
        val player: Player? = null,
        val lastChapter: Boolean = false,
        val showControls: Boolean? = null,
        val showAccessibleLayout: Boolean = false
    )

    /**
     * length, progress and bufferProgress are in milliseconds. currentChapterBookmarks holds
     * percentages of the duration, made by getCurrentBookmarks.
     */
    data class ProgressUiState(
        val length: Long = 0L,
        val progress: Long = 0L,
        val bufferProgress: Long = 0L,
        val currentChapterBookmarks: List<Int> = emptyList<Int>()
    )

    data class ChaptersUiState(
        val chapters: List<MediaPlayer.Chapter> = emptyList()
    )

    /**
     * remainingTime is in milliseconds. It is -1 in end-of-chapter mode and after onTimerStop.
     */
    data class TimerUiState(
        val isSet: Boolean = false,
        val remainingTime: Long = 0,
        val untilFinishChapter: Boolean = false,
        val remainingTimeFormatted: String = "",
        val timerOption: TimerOption = TimerOption.DISABLED
    )

    data class BookmarksUiState(
        val bookmarks: List<Bookmark> = emptyList()
    )

    enum class DialogType {
        ADD_BOOKMARK,
        TIMER,
        CHAPTERS,
        SPEED
    }

    companion object {
        /**
         * Skip distance in milliseconds, used by forward and rewind.
         */
        const val JUMP_SIZE = 10_000
    }

}
