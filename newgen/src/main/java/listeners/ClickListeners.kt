/*
 * Gives views a second name for setOnSafeClickListener and passes the action through unchanged.
 */
package listeners

import android.view.View
import extensions.setOnSafeClickListener

fun View.setSafeOnClickListener(action: (View) -> Unit) = setOnSafeClickListener(action)
