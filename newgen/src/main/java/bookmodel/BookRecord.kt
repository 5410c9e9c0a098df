package bookmodel

/**
 * A record as the record screen holds it: the catalogue's fields, the formats it is lent in and
 * what opening it needs (an open address, the file of a free download, its experiences).
 */
data class BookRecord(
    val id: String,
    val title: String = "",
    val author: String = "",
    val cover: String = "",
    val format: String = "",
    val description: String = "",
    val url: String = "",
    val isbn: String = "",
    val mediaFormat: String = "",
    val subFormat: String = "",
    val openUrl: String = "",
    val isFreeDownload: Boolean = false,
    val resource: BookResource = BookResource(),
    val experiences: List<Experience> = emptyList(),
    val formats: List<String> = emptyList(),
    val catalogId: String = "",
)

/** The record's file (its name gives the download's format). */
data class BookResource(val fileName: String = "")

/** A learning experience that goes with a record. */
data class Experience(val recordId: String, val title: String = "")
