/*
 * Sets an ImageView's picture to the drawable its BookInfoFormat chooses.
 */
package mr

import android.widget.ImageView
import velvitro.reader.library.model.dao.enums.BookInfoFormat

/** The small icon of a record's format, as the format names it. */
fun ImageView.setBookFormatIcon(format: BookInfoFormat) {
    setImageResource(format.getIconResId(context))
}
