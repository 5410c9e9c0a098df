package velvitro.reader_kotlin.ui.reader.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Reads a book aloud with the device's text-to-speech engine, one sentence at a time: either the
 * text of a publication's resources (setupNavigator), each sentence with its place in the book, or
 * segments of text handed in (startSpeech, for a PDF page). It reports the sentence being spoken
 * with the part being said, the engine's languages, and where the reading is.
 */
class TTSController(context: Context) {

    /** The sentence being spoken and the part being said; finished at the end of the segments, stopped on an error or the book's end. */
    data class SpeechState(
        val utteranceText: String,
        val highlightStart: Int?,
        val highlightEnd: Int?,
        val locales: List<Locale>?,
        val isFinished: Boolean = false,
        val isStopped: Boolean = false,
    )

    private class Segment(val text: String, val locator: Locator?)

    private val _speechState = MutableStateFlow<SpeechState?>(null)
    val speechState: StateFlow<SpeechState?> = _speechState.asStateFlow()

    private val _locatorState = MutableStateFlow<Locator?>(null)
    val locatorState: StateFlow<Locator?> = _locatorState.asStateFlow()

    private val ready = CompletableDeferred<Boolean>()
    private val tts = TextToSpeech(context.applicationContext) { status -> ready.complete(status == TextToSpeech.SUCCESS) }

    private var segments: List<Segment> = emptyList()
    @Volatile private var index = 0
    @Volatile private var playing = false
    @Volatile private var loading = false
    @Volatile private var lastPage = false

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                _speechState.value = _speechState.value?.copy(highlightStart = start, highlightEnd = end)
            }

            override fun onDone(utteranceId: String?) {
                if (utteranceId != index.toString() || !playing) return
                if (index < segments.lastIndex) {
                    index++
                    speakCurrent()
                } else {
                    playing = false
                    publish(finished = !lastPage, stopped = lastPage)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                playing = false
                publish(stopped = true)
            }
        })
    }

    /**
     * Prepares reading [publication] from [initialLocator] (or its start); [onError] gets true when
     * the book's language can't be spoken, false when the book has nothing to read aloud.
     */
    suspend fun setupNavigator(
        publication: Publication,
        initialLocator: Locator?,
        speed: Float,
        onError: (Boolean) -> Unit,
    ): Boolean {
        if (!ready.await()) {
            onError(false)
            return false
        }
        segments = publication.readingOrder.flatMap { link ->
            val text = publication.textOf(link) ?: return@flatMap emptyList()
            sentences(text).map { (start, sentence) ->
                Segment(
                    sentence,
                    Locator(
                        href = link.href,
                        type = link.type ?: "",
                        title = link.title,
                        locations = Locator.Locations(progression = start.toDouble() / text.length),
                        text = Locator.Text(highlight = sentence),
                    )
                )
            }
        }
        if (segments.isEmpty()) {
            onError(false)
            return false
        }
        val locale = publication.metadata.language?.locale ?: Locale.getDefault()
        if (tts.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) onError(true) else tts.language = locale
        setSpeed(speed)
        index = initialLocator?.let { start -> indexOf(start) } ?: 0
        publish()
        return true
    }

    /** Reads [speechSegments] aloud in [language]; [onError] when the engine can't speak it. */
    fun startSpeech(speechSegments: List<String>, language: String, onError: () -> Unit) {
        val result = tts.setLanguage(Locale.forLanguageTag(language))
        if (result < TextToSpeech.LANG_AVAILABLE) {
            onError()
            return
        }
        segments = speechSegments.map { Segment(it, null) }
        index = 0
        play()
    }

    fun play() {
        if (segments.isEmpty()) return
        playing = true
        speakCurrent()
    }

    fun pause() {
        playing = false
        tts.stop()
    }

    fun stopSpeech() {
        playing = false
        tts.stop()
    }

    /** Releases the speech engine when the reader is left; nothing is spoken after this. */
    fun shutdown() {
        playing = false
        tts.shutdown()
    }

    fun next() = moveTo(index + 1)

    fun previous() = moveTo(index - 1)

    fun goToLocator(locator: Locator) {
        indexOf(locator)?.let(::moveTo)
    }

    fun setSpeed(speed: Float) {
        tts.setSpeechRate(speed)
    }

    fun setLocale(locale: Locale) {
        tts.language = locale
    }

    /** While the reader loads, nothing new is spoken. */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        if (!loading && playing) speakCurrent()
    }

    /** The page being read is the book's last: its end stops the reading. */
    fun setPageFinished(finished: Boolean) {
        lastPage = finished
    }

    private fun moveTo(newIndex: Int) {
        if (newIndex !in segments.indices) return
        index = newIndex
        if (playing) speakCurrent() else publish()
    }

    private fun speakCurrent() {
        publish()
        if (loading) return
        tts.speak(segments[index].text, TextToSpeech.QUEUE_FLUSH, null, index.toString())
    }

    private fun publish(finished: Boolean = false, stopped: Boolean = false) {
        val segment = segments.getOrNull(index)
        _speechState.value = SpeechState(
            utteranceText = segment?.text ?: "",
            highlightStart = null,
            highlightEnd = null,
            locales = tts.availableLanguages?.toList(),
            isFinished = finished,
            isStopped = stopped,
        )
        segment?.locator?.let { _locatorState.value = it }
    }

    /** The first sentence at or after [locator]'s place, in its resource. */
    private fun indexOf(locator: Locator): Int? {
        val progression = locator.locations.progression ?: 0.0
        return segments.indexOfFirst {
            it.locator?.href == locator.href && (it.locator.locations.progression ?: 0.0) >= progression
        }.takeIf { it >= 0 } ?: segments.indexOfFirst { it.locator?.href == locator.href }.takeIf { it >= 0 }
    }

    /** The sentences of [text] with where each starts. */
    private fun sentences(text: String): List<Pair<Int, String>> =
        SENTENCE.findAll(text).mapNotNull { match ->
            match.value.trim().takeIf { it.isNotEmpty() }?.let { match.range.first to it }
        }.toList()

    private companion object {
        val SENTENCE = Regex("[^.!?\\n]+[.!?]*")
    }
}
