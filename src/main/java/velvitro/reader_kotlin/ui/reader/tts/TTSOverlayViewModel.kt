/*
 * Sits between a text-to-speech overlay and a TTSController, turning controller flows and user
 * actions into one TTSState stream for the UI. For non-PDF publications it asks the controller to
 * set up a navigator and turns its error callback into alert flags. For PDFs it records the page
 * count, then splits each page's extracted text into short utterances before starting speech. Call
 * onNewPublication first, because it starts collecting the controller's speech and locator flows.
 * Alerts stay raised until onAlertShown clears them.
 */
package velvitro.reader_kotlin.ui.reader.tts

import accessibility.IsAccessibilityActive
import analytics.Analytics
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import pdf.getPdfPages
import java.util.Locale

class TTSOverlayViewModel(
    private val controller: TTSController,
    private val analytics : Analytics,
    private val isAccessibilityActive : IsAccessibilityActive
) : ViewModel() {

    /**
     * Immutable snapshot. Every change goes through _ttsState.update with copy, so collectors
     * receive a new value. loading stays true until the first non-null speech state arrives.
     */
    data class TTSState(
        val loading: Boolean = true,
        val showLangAlert: String? = null,
        val showInvalidPublicationAlert: Boolean = false,
        val utteranceText: String = "",
        val highlightStart: Int = 0,
        val highlightEnd: Int = 0,
        val playing: Boolean = false,
        val currentLocator: Locator? = null,
        val speed: Float = 1f,
        val currentLocale: Locale? = null,
        val showLanguageSupport: Boolean = false,
        val localesList: List<Locale>? = null,
        val showCloseButton: Boolean = false,
        val finishedTTSCurrentPage: Boolean = false,
        val isPDF : Boolean = false
    )

    private val _ttsState = MutableStateFlow(TTSState())
    val ttsState = _ttsState.asStateFlow()

    /**
     * Mirrors TTSState.playing and is the value onPlayPauseClick toggles. onCancelLangAlert and
     * the language-error callback set TTSState.playing directly without touching this flag.
     */
    private var playing = false
    /**
     * Set once the user continues past the language alert, so later language errors from the
     * navigator no longer pause playback or show the alert.
     */
    private var ignoreLangError = false
    private var navigatorCreated = false
    /**
     * Stays null until the page-count coroutine finishes. While it is null,
     * onExternalLocatorChange skips the end-of-document check.
     */
    private var pdfSize : Int? = null
    private var currentPublication: Publication? = null

    companion object{
        const val MAX_LENGTH_TTS_PDF : Int = 150
    }

    /**
     * Removes a leading page-number line such as "- 12 -" plus a newline; without MULTILINE, ^
     * matches only at the start of the text. It then splits after each period, newline or comma,
     * keeping the punctuation through the lookbehind. The pieces are packed into space-joined
     * chunks of about 150 characters. Example: pieces of 100 and 60 characters give 100+60 > 150,
     * so the 100-character chunk is flushed and the 60-character piece starts a new one. A single
     * piece longer than 150 characters is kept whole.
     */
    private fun getSplitText(textUtteranceToSplit: String): List<String> {
        val uterrances: MutableList<String> = ArrayList()
        var nextLine: String
        val normalizedText = textUtteranceToSplit.replace("^-\\s*\\d+\\s*-\\r?\\n".toRegex(), "").trim()
        val openings = "(?<=\\.|\\n|,)" //Utilizo look behind para desarmar las frases.
        val sb = StringBuilder()
        for (line in normalizedText.split(openings.toRegex())) {
            nextLine = line.trim()
            if (sb.length + nextLine.length > MAX_LENGTH_TTS_PDF) {
                uterrances.add(sb.toString().trim())
                sb.setLength(0)
            }
            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            sb.append(nextLine)
        }
        if (sb.isNotEmpty()) {
            uterrances.add(sb.toString().trim())
        }
        // The list always ends with an empty string. For blank input the result is just [""].
        uterrances.add("")
        return uterrances
    }

    /**
     * Reads accessibility once, at creation; later changes are not picked up.
     */
    init {
        _ttsState.update {
            it.copy(
                showCloseButton = isAccessibilityActive.isActive()
            )
        }
    }

    /**
     * Launches two collectors in viewModelScope. Every call adds another pair, and they live until
     * the view model is cleared.
     */
    private fun listenControllerFLows() {
        viewModelScope.launch {
            controller.speechState.collect { speechState ->
                if (speechState != null) {
                    val utteranceText = speechState.utteranceText
                    val highlightStart = speechState.highlightStart ?: 0
                    val highlightEnd = speechState.highlightEnd ?: 0
                    val locales = speechState.locales
                    // A locale already chosen or stored wins. Otherwise the first locale offered
                    // by the controller is used, or null if that list is null or empty.
                    val currentLocale = ttsState.value.currentLocale ?: speechState.locales?.firstOrNull()
                    _ttsState.update {
                        it.copy(
                            loading = false,
                            utteranceText = utteranceText,
                            highlightStart = highlightStart,
                            highlightEnd = highlightEnd,
                            currentLocale = currentLocale,
                            localesList = locales
                        )
                    }
                    // When the page finishes, speech stops and finishedTTSCurrentPage is raised,
                    // but playing is left unchanged. When speech is stopped, playing is cleared in
                    // both the flag and the state.
                    if(speechState.isFinished){
                        controller.stopSpeech()
                        _ttsState.update { it.copy(finishedTTSCurrentPage = true) }
                    }else if(speechState.isStopped){
                        controller.stopSpeech()
                        playing = false
                        _ttsState.update { it.copy(playing = false) }
                    }
                }
            }
        }

        viewModelScope.launch {
            controller.locatorState.collect { locator ->
                _ttsState.update {
                    it.copy(
                        currentLocator = locator
                    )
                }
            }
        }
    }

    fun onExternalLocatorChange(locator: Locator) {
        pdfSize?.let { pdfSizeLet ->
            if(locator.locations.position ?: 0 >= pdfSizeLet)
                controller.setPageFinished(true)
        }

        // Navigates only when the href or progression differs from where the controller already
        // is, so an echo of the controller's own locator causes no seek.
        if (locator.href != controller.locatorState.value?.href || locator.locations.progression != controller.locatorState.value?.locations?.progression)
            controller.goToLocator(locator)
    }

    fun onNewPublication(
        publication: Publication,
        defaultLocator: Locator?,
        readerInitialLocator: Locator?
    ) {
        listenControllerFLows()
        if (!publication.conformsTo(Publication.Profile.PDF)) {
            viewModelScope.launch {
                val initialLocator = readerInitialLocator ?: defaultLocator
                val speed = ttsState.value.speed
                navigatorCreated = controller.setupNavigator(
                    publication = publication,
                    initialLocator = initialLocator,
                    speed = speed
                ) { langError ->
                    // true: the publication language is not supported, false: the publication can't be read aloud
                    if (!ignoreLangError && langError) {
                        // Pauses and shows the publication's language, or null if it has none.
                        controller.pause()
                        val language = publication.metadata.language
                        _ttsState.update {
                            it.copy(
                                showLangAlert = language?.toString(),
                                playing = false
                            )
                        }
                    } else if (!langError) {
                        _ttsState.update { it.copy(showInvalidPublicationAlert = true) }
                    }
                }

            }
        } else {
            currentPublication = publication
            viewModelScope.launch {
                // The page count loads asynchronously, so locator changes arriving before it
                // completes are not checked against it.
                pdfSize = getPdfPages(publication).size
            }
            _ttsState.update { it.copy(isPDF = true) }
        }
    }

    fun onNewTextExtractedPDF(textExtracted: String){
        // Falls back to the device language when the publication declares none.
        val languageCode = currentPublication?.metadata?.language?.code ?: Locale.getDefault().language
        val utterancesPDF = getSplitText(textExtracted)
        controller.startSpeech(speechSegments = utterancesPDF, language = languageCode){
            _ttsState.update { it.copy(showInvalidPublicationAlert = true) }
        }
        // Clears the finished flag so the next end of page can be reported again.
        _ttsState.update { it.copy(finishedTTSCurrentPage = false) }
    }

    /**
     * Continuing past the language alert resumes speech and silences further language errors.
     */
    fun onCancelLangAlert() {
        _ttsState.update {
            it.copy(
                playing = true
            )
        }
        ignoreLangError = true
        controller.play()
    }

    /**
     * The UI calls this after displaying an alert, so each alert is shown once.
     */
    fun onAlertShown() {
        _ttsState.update {
            it.copy(
                showLangAlert = null,
                showInvalidPublicationAlert = false
            )
        }
    }

    fun onLoading(loading: Boolean) {
        controller.setLoading(loading)
    }

    fun onDestroyView() {
        controller.pause()
    }

    fun onPlayPauseClick() {
        Timber.d("onPlayPauseClick")

        if (playing) {
            analytics.track("EVENT_TTS_PAUSE")
            controller.pause()
        } else {
            analytics.track("EVENT_TTS_PLAY")
            controller.play()
        }

        // Flipped after the controller call, so the flag names the state just requested.
        playing = !playing
        _ttsState.update { it.copy(playing = playing) }
    }

    /**
     * Pauses and logs a pause event even if nothing was playing.
     */
    fun onStop() {
        analytics.track("EVENT_TTS_PAUSE")
        controller.pause()

        playing = false
        _ttsState.update { it.copy(playing = playing) }
    }

    fun onNextClick() {
        analytics.track("EVENT_TTS_NEXT_PARAGRAPH")
        controller.next()
    }

    fun onPreviousClick() {
        analytics.track("EVENT_TTS_PREVIOUS_PARAGRAPH")
        controller.previous()
    }

    fun onSpeedChanged(speed: Float) {
        controller.setSpeed(speed)
        _ttsState.update { it.copy(speed = speed) }
    }

    fun onLocaleSelected(locale: Locale) {
        controller.setLocale(locale)
        _ttsState.update { it.copy(currentLocale = locale) }
    }

    fun onClickLanguage() {
        _ttsState.update { it.copy(showLanguageSupport = true) }
    }

    fun onDecreaseSpeedClick(){
        analytics.track("EVENT_TTS_SPEED_DOWN")
        // Steps of 0.1 are applied only while the result stays above 0.5; for example 0.7 goes to
        // 0.6. Float arithmetic can make the values slightly inexact.
        val currentSpeed = ttsState.value.speed - 0.1f
        if(currentSpeed > 0.5) onSpeedChanged(currentSpeed)
    }

    fun onIncreaseSpeedClick(){
        analytics.track("EVENT_TTS_SPEED_UP")
        val currentSpeed = ttsState.value.speed + 0.1f
        // Increases are applied only while the result stays below 2.0.
        if(currentSpeed < 2.0) onSpeedChanged(currentSpeed)
    }

    fun onLanguageOpened() {
        _ttsState.update { it.copy(showLanguageSupport = false) }
    }

    /**
     * Only here is the controller shut down. onDestroyView merely pauses, so speech can resume if
     * the view is recreated.
     */
    override fun onCleared() {
        controller.shutdown()
    }

}
