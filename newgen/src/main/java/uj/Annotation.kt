package uj

/** A highlight or note as the annotation service keeps it. */
data class Annotation(
    val id: String = "",
    val libraryId: String = "",
    val userId: String = "",
    val bookId: String = "",
    val format: String = "",
    val creator: String = "",
    val session: String = "",
    val type: String = "",
    val color: String = "",
    val text: String = "",
    val note: String = "",
    val locator: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)
