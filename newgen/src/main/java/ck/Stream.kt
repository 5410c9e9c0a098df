package ck

/** One streamable part of a record (`/records/{recordId}/info?format=…`). */
data class Stream(
    val id: String = "",
    val url: String = "",
    val format: String = "",
    val title: String = "",
    val pageCount: Int = 0,
    val duration: Long = 0,
)
