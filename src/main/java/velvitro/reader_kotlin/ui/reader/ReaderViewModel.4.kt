package velvitro.reader_kotlin.ui.reader

import androidx.lifecycle.ViewModel
import kk.LoanFormat
import kk.LoanRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import ot.AnnotationMapper
import ot.AnnotationUi
import ot.Chapter
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import so.GetLocalAnnotationsUseCase
import timber.log.Timber
import zk.Annotation
import zk.AnnotationColor
import zu.IdGenerator

class ReaderViewModel(
    private val getPublicationUseCase: GetPublicationUseCase,
    private val getLocalAnnotationsUseCase: GetLocalAnnotationsUseCase,
    private val idGenerator: IdGenerator,
    private val pdfIndexTitle: String,
) : ViewModel() {

    private var currentLocator: Locator? = null

    private var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null

    private var loanRecord: LoanRecord? = null

    private val _currentLocatorState = MutableStateFlow<CurrentLocator?>(null)

    data class CurrentLocator(val locator: Locator, val source: LocatorSource)
    enum class LocatorSource { READER, TTS }

    private suspend fun fetchAnnotationAndPublication(annotationUi: AnnotationUi): Pair<Annotation, Publication>? {
        // Every failure calls showStreamingError and returns null, so callers only need to handle
        // the null result.
        val recordId = loanRecord?.recordId
        if (recordId == null) {
            showStreamingError("Record ID null")
            return null
        }

        val bookInfo = loanRecord?.bookInfo
        if (bookInfo == null) {
            showStreamingError("BookInfo null")
            return null
        }

        // used to find the annotation
        val annotationDomain = try {
            // Only the first value emitted by the flow is read, so annotations added later are not
            // seen.
            getLocalAnnotationsUseCase(recordId).first().find {
                it.id == annotationUi.id
            }
        } catch (t: Throwable) {
            showStreamingError("Error getLocalAnnotationsUseCase: ${t.message}")
            return null
        }
        if (annotationDomain == null) {
            showStreamingError("Annotation ID not found: ${annotationUi.id}")
            return null
        }

        // we are searching annotation's streamId here to give the steam index to the getPublicationUseCase
        val streamIndex = bookInfo.streams
            .indexOfFirst { it.href == annotationDomain.href }
        if (streamIndex < 0) {
            showStreamingError("StreamId not found. Href: ${annotationDomain.href}")
            return null
        }

        val publication = try {
            // Only the first emission is read, and it is the second element of the pair that is
            // used.
            getPublicationUseCase.getStreamPublication(recordId, streamIndex).first().second
        } catch (t: Throwable) {
            showStreamingError("Error getPublicationUseCase: ${t.message}")
            return null
        }

        if (publication == null) {
            showStreamingError("Publication null in index: $streamIndex")
            return null
        }

        return annotationDomain to publication
    }

    private fun findBookmarkForVisiblePage(
        pageText: String,
        locator: Locator,
        annotations: List<AnnotationUi>
    ): AnnotationUi? {
        val beforeText = locator.text?.before ?: ""

        // The locator's before-text is put in front of the page text so that a bookmark whose
        // context starts on the previous page can still match. Newlines become spaces on both
        // sides so line breaks don't stop a match.
        val combinedPageText = buildString {
            append(beforeText)
            append(pageText)
        }.replace("\n", " ")
        Timber.d("PageText finding bookmarks: $combinedPageText")
        return annotations.firstOrNull { bookmarkAnnotation ->
            val bookmarkLocator = bookmarkAnnotation.locator ?: return@firstOrNull false
            val textLocator = bookmarkLocator.text ?: return@firstOrNull false

            val highlightText = textLocator.highlight?.takeIf { it.isNotEmpty() } ?: return@firstOrNull false

            val highlightTextNormalized = highlightText.replace("\n", " ")
            val beforeTextBookmark = textLocator.before?.replace("\n", " ") ?: ""
            val quotedText = textLocator.after?.replace("\n", " ") ?: ""

            val bookmarkFullText = buildString {
                append(beforeTextBookmark)
                append(" ")
                append(highlightTextNormalized)
                append(" ")
                append(quotedText)
            }.replace("\n", " ")

            // The check works both ways: the page may hold the whole bookmark context, or the
            // bookmark context may be longer than the visible page text. An empty page is skipped
            // because an empty string is contained in every string.
            if (combinedPageText.isNotEmpty() &&
                (combinedPageText.contains(bookmarkFullText) || bookmarkFullText.contains(combinedPageText))) return@firstOrNull true

            // Only reached if the bookmark's context is blank, which the non-empty highlight check
            // above rules out. When it does apply, both sides are blank and the match is made on
            // href instead.
            if (combinedPageText.isBlank() && bookmarkFullText.isBlank()) {
                if (bookmarkAnnotation.locator?.href == locator.href) return@firstOrNull true
            }

            // This is an ordered match: the bookmark's before-text, then its highlight after that,
            // then its after-text after that. An empty before-text matches at index 0, so only the
            // highlight and after-text then decide.
            val beforeIndex = combinedPageText.indexOf(beforeTextBookmark)
            if (beforeIndex != -1) {
                val highlightIndex = combinedPageText.indexOf(highlightTextNormalized, beforeIndex + beforeTextBookmark.length)
                if (highlightIndex != -1) {
                    val quotedIndex = combinedPageText.indexOf(quotedText, highlightIndex + highlightTextNormalized.length)
                    if (quotedIndex != -1) return@firstOrNull true
                }
            }

            // This is a looser fallback: the highlight plus either side of its context is enough.
            // An empty before-text or after-text always counts as contained, so in that case the
            // highlight alone decides.
            if (combinedPageText.contains(highlightTextNormalized)) {
                if (combinedPageText.contains(beforeTextBookmark) || combinedPageText.contains(quotedText)) return@firstOrNull true
            }

            // Reached only when none of the text checks matched; a bookmark with no highlight text
            // has already returned false, so an empty page never matches it here.
            false
        }
    }

    private fun generateAnnotation(
        locator: Locator,
        color: AnnotationColor,
        note: String? = null
    ): Annotation {
        val version = ""
        return Annotation(
            _id = idGenerator.generate(),
            idAnnotation = version,
            idRecord = loanRecord?.recordId ?: "",
            isBookmark = false,
            quotedText = note ?: "",
            isNotInPersonalBookmark = false,
            highlightedText = locator.text.highlight,
            pageNumberIn = null,
            stringColorLight = color,
            isModified = false,
            creationDateGMT = System.currentTimeMillis(),
            percentage = locator.locations.totalProgression?.times(100) ?: 0.0,
            isRealBookMark = false,
            annotationLocators = AnnotationMapper.toAnnotationLocators(locator),
            idAnnotationStr = version
        )
    }

    private fun generateBookmarkAnnotation(locator: Locator? = null): Annotation {
        val textSelected = locator?.text

        // falls back to the highlight of the last reported locator; the value is not used further
        val highlightedText = if (locator == null || textSelected?.highlight == null) {
            _currentLocatorState.value?.locator?.text?.highlight
        } else {
            null
        }

        val version = ""

        return Annotation(
            _id = idGenerator.generate(),
            idAnnotation = version,
            idRecord = loanRecord?.recordId ?: "",
            isBookmark = true,
            quotedText = "",
            isNotInPersonalBookmark = false,
            pageNumberIn = if (loanRecord?.isStreaming == true) {
                if (loanRecord?.format == LoanFormat.Epub) {
                    // In EPUB streaming the position is used as it is and may become the string
                    // "null". For other formats, the stream's page offset is added, so the page
                    // number covers the whole book.
                    locator?.locations?.position.toString()
                } else {
                    val currentPage = locator?.locations?.position ?: 0
                    (currentPage + (currentStreamInfo?.pageOffset ?: 0)).toString()
                }
            } else null,
            highlightedText = null,
            stringColorLight = null,
            isModified = false,
            creationDateGMT = System.currentTimeMillis(),
            percentage = currentLocator?.let { getProgression(it) } ?: 0.0,
            isRealBookMark = false,
            idAnnotationStr = version,
            annotationLocators = if (loanRecord?.isStreaming == true) null else currentLocator?.let { AnnotationMapper.toAnnotationLocators(it) }
        )
    }

    internal fun generateChapters(
        links: List<Link>?
    ): List<Chapter> {
        val index = if (loanRecord?.isStreaming == true) {
            loanRecord?.bookInfo?.streams
                ?.mapIndexed { indexStreams, streamInfo ->
                    when (indexStreams == 0) {
                        // The first stream starts at page 0. Later streams start at the previous
                        // stream's page count times their index, so every stream is taken to be as
                        // long as the one before it. For example, if the previous stream has 50
                        // pages, stream 2 covers 100 to 100 plus its own pages.
                        true -> Chapter(
                            String.format(pdfIndexTitle, 0, streamInfo.pages),
                            false,
                            Link(href = streamInfo.href.orEmpty())
                        )

                        else -> Chapter(
                            String.format(
                                pdfIndexTitle,
                                (loanRecord?.bookInfo?.streams!![indexStreams - 1].pages ?: 0) * indexStreams,
                                (loanRecord?.bookInfo?.streams!![indexStreams - 1].pages ?: 0) * indexStreams + streamInfo.pages!!
                            ),
                            false,
                            Link(href = streamInfo.href.orEmpty())
                        )
                    }
                }
        } else {
            // The tree is flattened to two levels: each top-level link comes first, followed by
            // its direct children marked as nested. Deeper descendants are not included.
            links?.map { link ->
                val chapters = mutableListOf(
                    AnnotationMapper.toChapter(link, false)
                )
                link.children.map { child ->
                    AnnotationMapper.toChapter(child, true)
                }.let(chapters::addAll)
                chapters.toList()
            }?.flatten()
        }
        return index.orEmpty()
    }

    private fun getAnnotationTitle(originalPdfIndex: List<Link>, pdfIndex: String): String {
        val title =
            originalPdfIndex.find { it.href.contains(pdfIndex) }?.title ?: pdfIndex
        return title
    }
}
