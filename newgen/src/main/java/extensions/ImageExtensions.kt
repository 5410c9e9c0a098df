/*
 * Shows a drawable resource in an ImageView by its id.
 */
package extensions

import android.widget.ImageView
import androidx.annotation.DrawableRes

fun ImageView.setDrawable(@DrawableRes resId: Int) = setImageResource(resId)
