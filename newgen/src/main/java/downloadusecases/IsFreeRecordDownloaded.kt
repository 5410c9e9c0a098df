/*
 * Checks one file path and emits a single Boolean when collected. The path is the file name under
 * the app's external files folder, or under its internal files folder when external storage is
 * unavailable.
 */
package downloadusecases

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A free record's file as the bookshelf keeps it once downloaded. */
data class FreeBookInfo(val recordId: String, val fileName: String)

/** Whether a free record's file is already among the app's downloaded files. */
class IsFreeRecordDownloaded(private val context: Context) {
    operator fun invoke(book: FreeBookInfo): Flow<Boolean> = flow {
        val folder = context.getExternalFilesDir(null) ?: context.filesDir
        // An empty fileName would name the folder itself, which exists, so the emptiness check
        // answers false first.
        emit(book.fileName.isNotEmpty() && File(folder, book.fileName).exists())
    }
}
