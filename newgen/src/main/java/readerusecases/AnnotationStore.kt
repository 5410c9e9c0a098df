/*
 * Caches annotations per record id behind one lock, with every public method synchronized on the
 * store. Use cases fill it from the platform with put and then keep it in step through add,
 * replace and remove. The store owns its lists: put copies what it is given and get hands out
 * copies, so no caller can change the cache except through these methods. The mapping functions
 * below convert between the reader's Annotation and the platform's record form, with locators
 * carried as Gson JSON.
 */
package readerusecases

import com.google.gson.Gson
import reading.Annotation
import reading.AnnotationColor
import reading.Locations

/**
 * The patron's annotations of the books opened in this session, by record, as last fetched from
 * the platform and changed since; the annotation use cases read and write it.
 */
class AnnotationStore {
    /**
     * Maps a record id to the mutable list that only this store changes.
     */
    private val byRecord = mutableMapOf<String, MutableList<Annotation>>()

    @Synchronized
    fun put(recordId: String, annotations: List<Annotation>) {
        // Replaces the whole list for the record; the copy keeps later changes to the caller's
        // list out of the store.
        byRecord[recordId] = annotations.toMutableList()
    }

    @Synchronized
    fun get(recordId: String): List<Annotation> = byRecord[recordId].orEmpty().toList()

    @Synchronized
    fun add(annotation: Annotation) {
        // Creates the record's list on first use; an annotation whose id is already present is
        // added again, not merged.
        byRecord.getOrPut(annotation.idRecord) { mutableListOf() }.add(annotation)
    }

    @Synchronized
    fun replace(annotation: Annotation) {
        // An unknown record or id leaves the store unchanged, and only the first match is
        // replaced.
        val list = byRecord[annotation.idRecord] ?: return
        val index = list.indexOfFirst { it.id == annotation.id }
        if (index >= 0) list[index] = annotation
    }

    /** Removes the annotations of these ids and gives them back. */
    @Synchronized
    fun remove(ids: Set<String>): List<Annotation> {
        val removed = mutableListOf<Annotation>()
        // Searches every record, because the ids may belong to different books.
        byRecord.values.forEach { list ->
            list.filter { it.id in ids }.let { removed += it; list.removeAll(it) }
        }
        return removed
    }
}

/**
 * One shared Gson both writes and reads the locator JSON.
 */
private val gson = Gson()

/** The annotation as the platform keeps it. */
fun Annotation.toRecord(format: String): records.Annotation = records.Annotation(
    bookId = idRecord,
    color = stringColorLight?.name ?: "",
    createdAt = creationDateGMT,
    id = id,
    format = format,
    locator = annotationLocators?.let(gson::toJson) ?: "",
    note = quotedText,
    text = highlightedText ?: "",
    type = if (isBookmark) "bookmark" else "highlight",
    updatedAt = System.currentTimeMillis(),
)

/** The annotation the platform sent, as the reader keeps it. */
fun records.Annotation.toReading(): Annotation {
    // An empty locator string gives no locations, so the place, page and percentage fields are
    // left empty or 0.
    val locations = locator.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, Locations::class.java) }
    // Example: a totalProgression of 0.42 gives a percentage of 42.0; a missing one gives 0.
    val totalProgression = locations?.progression?.totalProgression ?: 0.0
    return Annotation(
        _id = id,
        idAnnotation = "",
        idRecord = bookId,
        isBookmark = type == "bookmark",
        quotedText = note,
        isNotInPersonalBookmark = false,
        highlightedText = text.ifEmpty { null },
        pageNumberIn = locations?.progression?.position?.toString(),
        stringColorLight = if (type == "bookmark") null else AnnotationColor.fromName(color),
        isModified = false,
        creationDateGMT = createdAt,
        percentage = totalProgression * 100,
        isRealBookMark = type == "bookmark",
        annotationLocators = locations,
        idAnnotationStr = "",
    )
}

