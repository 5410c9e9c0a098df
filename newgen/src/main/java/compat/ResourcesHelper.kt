/*
 * A single drawable lookup that passes the context and resource id straight to
 * ContextCompat.getDrawable, callable from Java and Kotlin alike.
 */
package compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Resource look-ups that work on every API level. */
object ResourcesHelper {
    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
