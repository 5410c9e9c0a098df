package utils

import android.view.View
import androidx.core.text.TextUtilsCompat
import java.util.Locale

/** Layout helpers that need no view. */
object LayoutUtils {
    /** Whether the current language lays out right to left. */
    fun isRtl(): Boolean = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
