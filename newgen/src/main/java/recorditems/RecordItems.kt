/*
 * Plain data holders for the record screen: a year's periodical issues, a physical copy with its
 * status, offered action and column values, and a patron review. They hold defaults only, with no
 * logic.
 */
package recorditems

import catalog.ItemStatus
import holds.ItemAction
import recordinfomodel.Fascicle

/** The issues of one year of a periodical. */
data class FasciclesYear(val year: String, val fascicles: List<Fascicle>)

/**
 * A physical copy of a record: its state, the action it offers ([itemAction], also [action]) and
 * its values by column header.
 */
data class PhysicalItem(
    val id: String,
    val location: String = "",
    val callNumber: String = "",
    val status: ItemStatus = ItemStatus.AVAILABLE,
    val itemAction: ItemAction? = null,
    val columns: Map<String, String> = emptyMap(),
) {
    /**
     * Computed from itemAction on each read, so the two never differ. It is not a constructor
     * property, so it takes no part in equals, copy or toString.
     */
    val action: ItemAction? get() = itemAction
}

/**
 * A patron's review of a record; [votesUrl] is the address votes on it go to
 * (`…/records/{recordId}/comments/{id}/vote`), [voters] who voted it already.
 */
data class Review(
    val id: String?,
    val userId: String,
    val userName: String = "",
    val comment: String = "",
    val date: Long = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val votesUrl: String? = null,
    val voters: List<String> = emptyList(),
)
