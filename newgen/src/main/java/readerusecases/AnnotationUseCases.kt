/*
 * Each use case pairs a platform call with a matching AnnotationStore change. The store changes
 * only when the platform call succeeds, except in delete, where the store is emptied first.
 * GetLocalAnnotationsUseCase must run for a record before UpdateAnnotationUseCase can find its
 * annotations, because update looks them up in the store. All calls send the EBOOK format and,
 * where needed, the reader session name.
 */
package readerusecases

import app.prefs.HandlePreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import reading.Annotation
import reading.AnnotationColor
import remote.DataSource

/** The patron's annotations of a record, from the platform, kept in the store. */
class GetLocalAnnotationsUseCase(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
    private val store: AnnotationStore,
) {
    operator fun invoke(recordId: String): Flow<List<Annotation>> = flow {
        // The platform is read each time, and its result replaces whatever the store held for this
        // record.
        val annotations = dataSource.getAnnotationsFromBookId(preferences.patronId(), recordId, FORMAT)
            .map { it.toReading() }
        store.put(recordId, annotations)
        emit(annotations)
    }

    fun execute(recordId: String) = invoke(recordId)
}

/** Saves a new annotation on the platform; emits it once saved, null if the platform refused it. */
class PostAnnotationUseCase(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
    private val store: AnnotationStore,
) {
    fun execute(annotation: Annotation): Flow<Annotation?> = flow {
        val saved = dataSource.postAnnotation(annotation.toRecord(FORMAT), preferences.patronId(), SESSION)
        // The store gains the annotation only after the platform accepts it.
        if (saved) store.add(annotation)
        emit(if (saved) annotation else null)
    }
}

/** Changes the colour or the note of an annotation; emits the changed annotation. */
class UpdateAnnotationUseCase(
    private val dataSource: DataSource,
    private val preferences: HandlePreferences,
    private val store: AnnotationStore,
) {
    operator fun invoke(recordId: String, idAnnotation: String, color: AnnotationColor?, note: String?): Flow<Annotation> =
        flow {
            // An id not in the store ends the flow without emitting anything.
            val annotation = store.get(recordId).firstOrNull { it.id == idAnnotation } ?: return@flow
            // A null colour or note keeps the current value, so passing only a note leaves the
            // colour as it was.
            val changed = annotation.copy(
                stringColorLight = color ?: annotation.stringColorLight,
                quotedText = note ?: annotation.quotedText,
                isModified = true,
            )
            // A refused post emits nothing and leaves the store as it was.
            if (dataSource.postAnnotation(changed.toRecord(FORMAT), preferences.patronId(), SESSION)) {
                store.replace(changed)
                emit(changed)
            }
        }
}

/** Deletes annotations on the platform; emits once done. */
class DeleteAnnotationsUseCase(
    private val dataSource: DataSource,
    private val store: AnnotationStore,
) {
    fun execute(ids: Set<String>): Flow<Unit> = flow {
        // Only ids held in the store are sent to the platform, and the store drops them before the
        // deletion calls are made.
        store.remove(ids).forEach { dataSource.deleteAnnotation2(it.toRecord(FORMAT)) }
        emit(Unit)
    }
}

/** The platform's format name of the reader's annotations. */
internal const val FORMAT = "EBOOK"
/** The reader's session name on the platform. */
internal const val SESSION = "reader"

