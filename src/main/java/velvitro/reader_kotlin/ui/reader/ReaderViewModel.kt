package velvitro.reader_kotlin.ui.reader

import annotations.AnnotationUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import loan.BookFormat
import loan.LoanRecord
import logging.AppLogger
import org.readium.r2.shared.publication.Locator

class ReaderViewModel {
    var currentStreamInfo: GetPublicationUseCase.StreamInfo? = null
    var nextLocator: Locator? = null
    private val _readerState = MutableStateFlow(ReaderState())

    suspend fun updatePositionForPDF(loanRecord: LoanRecord, index: Int, x: Float = 0.0f, double: Float = 0.0f, fromPreviousStream: Boolean = false) {

    }

    suspend fun updatePositionForStreamedPDF(loanRecord: LoanRecord, first: Int, second: Int) {

    }

    suspend fun getPublication(loanRecord: LoanRecord, index: Int, double: Float = 0.0f, fromPreviousStream: Boolean, locatorJson: String? = null){

        
    }

    class LoadNextStreamContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel
    ) {
        suspend fun invoke() {
            // indexOfFirst gives -1 when no stream matches the current id; the Elvis fallback to 0
            // applies only when the stream list itself is null.
            val nextStreamIndex = loanRecord.bookInfo?.streams?.indexOfFirst {
                it.id == model.currentStreamInfo?.streamId
            } ?: 0
            // With a null stream list maxIndex is -1, so the guard below fails and nothing loads.
            val maxIndex = loanRecord.bookInfo?.streams?.size?.minus(1) ?: -1
            // Only moves forward while a later stream exists; for three streams and current index
            // 1, maxIndex is 2 and index 2 is requested.
            if (nextStreamIndex < maxIndex) {
                model._readerState.update { state ->
                    AppLogger.d("Setting snakbar ${loanRecord.bookInfo?.streams?.get(nextStreamIndex?:0)?.title}")
                    state.copy(
                        title = model.publicationState.value.publication?.readingOrder?.firstOrNull() {
                            it.href == loanRecord.bookInfo?.streams?.get(nextStreamIndex?:0)?.title
                        }?.title ?:""
                    )
                }
                model.updatePositionForPDF(loanRecord, nextStreamIndex + 1)
            }
        }
    }

    class LoadPreviousStreamContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel
    ) {
        suspend fun invoke() {
            val previousStreamIndex = loanRecord.bookInfo?.streams?.indexOfFirst {

                it.id == model.currentStreamInfo?.streamId
            } ?: 0
            // Index 0 is the first stream and -1 means no match, so neither goes back.
            if (previousStreamIndex > 0) {
                // PDF loans reposition within the PDF, while other formats reload the publication
                // for the earlier stream.
                if (loanRecord.isPdf()) {
                    model.updatePositionForPDF(loanRecord, previousStreamIndex - 1, fromPreviousStream = true)
                } else {
                    model.getPublication(loanRecord, previousStreamIndex - 1, fromPreviousStream = true)

                }
            }
        }
    }

    class AnnotationClickContinuation(
        private val loanRecord: LoanRecord,
        private val model: ReaderViewModel,
        private val position: Pair<Int, Float>,
        private val annotation: AnnotationUi
    ) {
        suspend fun invoke() {
            if (loanRecord.format == BookFormat.Pdf) {
                model.updatePositionForPDF(loanRecord, position.first, position.second, annotation.offsetY.toFloat())
            } else {
                // The position of the pending locator is used as the second argument, or 0 when
                // there is no locator.
                val index = model.nextLocator?.locations?.position ?: 0
                model.updatePositionForStreamedPDF(loanRecord, position.first, index)
            }
        }
    }

    class OnCreateErrorContinuation(
        private val model: ReaderViewModel
    ) {
        /**
         * A failure clears the chapter-loading flag and is reported as a connection error.
         */
        suspend fun invoke(it: Throwable) {
            it.printStackTrace()
            model._readerState.update { state ->
                state.copy(
                    loadingChapter = false,
                    noConnectionError = true
                )
            }
        }
    }

}
