package loan

import reading.Locations

/**
 * A loan of the patron as the reader, the record screen and the player open it: which book,
 * in which format, how it is lent (download, streaming, print) and where the patron last was.
 */
data class LoanRecord(
    val id: String,
    val recordId: String,
    val title: String,
    val format: LoanFormat,
    val type: LoanType,
    val status: LoanStatus = LoanStatus.ACTIVE,
    val publicationId: String = recordId,
    val rhid: String = "",
    val url: String = "",
    val bookInfo: BookInfo? = null,
    val resource: LoanResource? = null,
) {
    /** Extra details of the loan, filled in once known (the learning experience's url). */
    var details: LoanDetails? = null

    val loanType: LoanType get() = type
    val kind: LoanType get() = type

    val isPdf: Boolean get() = format == LoanFormat.PDF
    val isEpub: Boolean get() = format == LoanFormat.EPUB
    val isHtml: Boolean get() = format == LoanFormat.HTML
    /** Text that reflows to the screen: EPUB and HTML books. */
    val isReflowable: Boolean get() = isEpub || isHtml
    val isStreaming: Boolean get() = type == LoanType.STREAMING

    /** Whether the loan carries the book-wide progression the patron last reached. */
    fun hasStoredProgression(): Boolean = resource?.locations?.progression?.totalProgression != null
}

/** How the loan's book is delivered. */
enum class LoanType { DOWNLOAD, STREAMING, PDF, PRINT_LOAN }

/** The file format of the loan's book. */
enum class LoanFormat {
    EPUB, PDF, HTML, OTHER;

    companion object {
        /** The format a format name (EBOOK_EPUB, PDF_STREAMING, HTML…) stands for. */
        fun fromName(name: String): LoanFormat = name.uppercase().let {
            when {
                it.contains("PDF") -> PDF
                it.contains("EPUB") -> EPUB
                it.contains("HTML") -> HTML
                else -> OTHER
            }
        }
    }
}

typealias Format = LoanFormat
typealias BookFormat = LoanFormat

enum class LoanStatus { ACTIVE, RETURNED }

/** The parts of a streamed book, in reading order. */
data class BookInfo(
    val streamItems: List<StreamItem>,
    /** The page counts of a book served as one PDF, part by part. */
    val pdfPage: List<StreamItem>? = null,
)

/** One streamed part of a book. */
data class StreamItem(
    val streamId: String,
    val title: String,
    val href: String,
    val pageCount: Int? = null,
)

/** Where the patron last was in the loan's book. */
data class LoanResource(
    val href: String?,
    val locations: Locations? = null,
    val pageCount: Long? = null,
)

data class LoanDetails(val url: String)
