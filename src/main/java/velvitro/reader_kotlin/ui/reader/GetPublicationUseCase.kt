/*
 * Every public flow loads the record's loan first. open then builds a Publication over the book's
 * files on disk and reports which part it is, running on the IO dispatcher. For a streamed book
 * open uses one stream item's file, and for any other book every file in the folder. It fails
 * unless all of them exist, and passes each new publication to ReaderResources.keep under the loan
 * id. getStreamUrl only maps a page number to a part's file address, without opening anything.
 */
package velvitro.reader_kotlin.ui.reader

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import loan.GetLoanByRecordId
import loan.LoanRecord
import mp.ReaderResources
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication

/**
 * Opens the book of a loan for the reader from the device, where the app keeps each book's files
 * (`files/books/<record id>/`): a streamed book part by part (its stream items), any other book
 * whole, its files in name order. A missing book or part fails with an IOException.
 */
class GetPublicationUseCase(
    private val context: Context,
    private val getLoanByRecordId: GetLoanByRecordId,
) {
    /** The part of a streamed book that is open: its id and file, the pages before it and its own. */
    data class StreamInfo(
        val streamId: String,
        val href: String,
        val pageOffset: Int?,
        val pageCount: Int,
    )

    data class Result(
        val streamInfo: StreamInfo?,
        val loanRecord: LoanRecord?,
        val publication: Publication?,
    )

    /** The loan of the record with its book open at the first part. */
    fun execute(recordId: String): Flow<Result> = flow {
        val loan = loanOf(recordId)
        /**
         * A streamed book opens at its first part; for any other book the index is not used.
         */
        val (publication, info) = open(loan, 0)
        emit(Result(info, loan, publication))
    }.flowOn(Dispatchers.IO)

    /** The part [streamIndex] of the record's book. */
    fun getStreamPublication(recordId: String, streamIndex: Int): Flow<Pair<StreamInfo, Publication?>> = flow {
        val (publication, info) = open(loanOf(recordId), streamIndex)
        emit(info to publication)
    }.flowOn(Dispatchers.IO)

    /** The part [chapter] of the book, as a publication and where it stands in the book. */
    fun publicationFlow(publicationId: String, chapter: Int): Flow<Pair<Publication?, StreamInfo>> = flow {
        val (publication, info) = open(loanOf(publicationId), chapter)
        emit(publication to info)
    }.flowOn(Dispatchers.IO)

    /** The part of the book whose file is [href]; [onFinish] runs once it is loaded or failed. */
    fun getPublication(recordId: String, href: String, onFinish: () -> Unit): Flow<Publication> = flow {
        val loan = loanOf(recordId)
        // An href not among the parts gives -1, which is raised to 0, so the first part opens.
        val index = loan.bookInfo?.streamItems?.indexOfFirst { it.href == href } ?: -1
        emit(open(loan, index.coerceAtLeast(0)).first)
    }.flowOn(Dispatchers.IO).onCompletion { onFinish() }

    /** The address of the file of the part holding [page] (1-based, counted over the whole book). */
    fun getStreamUrl(loanRecord: LoanRecord, page: String): String {
        val items = loanRecord.bookInfo?.streamItems.orEmpty()
        var covered = 0
        val number = page.toIntOrNull() ?: 0
        // Keeps a running page total. With part page counts 10, 20 and 5, page 15 passes 10 and
        // stops at 30, the second part. Page 40 passes every part and falls back to the last one,
        // and a non-number counts as 0 and gives the first part.
        val item = items.firstOrNull { covered += it.pageCount ?: 0; number <= covered } ?: items.lastOrNull()
        return File(bookDir(loanRecord), item?.href ?: "").toURI().toString()
    }

    /**
     * A missing loan throws, so the flows here fail with an IOException instead of emitting.
     */
    private suspend fun loanOf(recordId: String): LoanRecord =
        getLoanByRecordId(recordId).first() ?: throw IOException("No loan of record $recordId")

    private fun bookDir(loan: LoanRecord) = File(context.filesDir, "books/${loan.recordId}")

    private fun open(loan: LoanRecord, index: Int): Pair<Publication, StreamInfo> {
        val dir = bookDir(loan)
        val items = loan.bookInfo?.streamItems.orEmpty()
        val files: List<File>
        val info: StreamInfo
        if (items.isNotEmpty()) {
            val item = items.getOrNull(index) ?: throw IOException("No part $index of ${loan.recordId}")
            files = listOf(File(dir, item.href))
            // The offset is the pages of all earlier parts: counts 10, 20 and 5 at index 2 give
            // offset 30 and count 5. An unknown count adds 0 to offsets and counts as 1 for the
            // part itself.
            info = StreamInfo(item.streamId, item.href, items.take(index).sumOf { it.pageCount ?: 0 }, item.pageCount ?: 1)
        } else {
            files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
            // A whole book is one unit: offset 0, each file counts as one page, and the first file
            // in name order is the href.
            info = StreamInfo("", files.firstOrNull()?.name ?: "", 0, files.size)
        }
        // For a streamed book, this is where a missing part file is caught.
        if (files.isEmpty() || files.any { !it.isFile }) throw IOException("Book ${loan.recordId} is not on the device")
        val readingOrder = files.map { Link(href = it.name, type = mediaType(it), title = it.nameWithoutExtension) }
        val publication = Publication(
            metadata = Publication.Metadata(loan.title),
            readingOrder = readingOrder,
            tableOfContents = readingOrder,
            readText = { link -> File(dir, link.href).takeIf { link.type?.startsWith("text/") == true || link.type == XHTML }?.readText()?.replace(TAG, " ") },
        )
        ReaderResources.keep(loan.id, publication)
        return publication to info
    }

    private fun mediaType(file: File) = when (file.extension.lowercase()) {
        "xhtml" -> XHTML
        "html", "htm" -> "text/html"
        "txt" -> "text/plain"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    companion object {
        private const val XHTML = "application/xhtml+xml"
        private val TAG = Regex("<[^>]+>")
    }
}
