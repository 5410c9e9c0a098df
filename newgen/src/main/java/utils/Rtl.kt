package utils

import android.view.View
import androidx.fragment.app.Fragment

/** Whether the screen lays out right to left. */
fun Fragment.isRtl(): Boolean = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
