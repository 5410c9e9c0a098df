/*
 * Every check reads one Configuration, the context's when one is given and the system's otherwise,
 * and compares its dp fields with fixed thresholds. JvmOverloads gives Java callers a form with no
 * arguments.
 */
package device

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * The screen class of the device: a tablet has a smallest side of at least 600 dp, a large tablet
 * of at least 720 dp, a small device of less than 360 dp; landscape and portrait follow the
 * current orientation. The forms without a Context read the device's own configuration.
 */
object DeviceUtils {

    private const val TABLET_DP = 600
    private const val LARGE_TABLET_DP = 720
    private const val SMALL_DEVICE_DP = 360
    private const val WIDE_SCREEN_DP = 840

    /**
     * Without a context, the system resources' configuration is used, which is not the activity's
     * own configuration.
     */
    private fun config(context: Context?): Configuration =
        context?.resources?.configuration ?: Resources.getSystem().configuration

    /**
     * Uses smallestScreenWidthDp, which ignores rotation, so a 600 x 960 dp tablet counts as one
     * in both orientations.
     */
    @JvmStatic
    @JvmOverloads
    fun isTablet(context: Context? = null): Boolean = config(context).smallestScreenWidthDp >= TABLET_DP

    @JvmStatic
    @JvmOverloads
    fun isLargeTablet(context: Context? = null): Boolean = config(context).smallestScreenWidthDp >= LARGE_TABLET_DP

    /**
     * Any device under 600 dp is a phone, so a small device is always a phone too.
     */
    @JvmStatic
    @JvmOverloads
    fun isPhone(context: Context? = null): Boolean = !isTablet(context)

    /**
     * For example, 320 dp is small, while exactly 360 dp is not.
     */
    @JvmStatic
    @JvmOverloads
    fun isSmallDevice(context: Context? = null): Boolean = config(context).smallestScreenWidthDp < SMALL_DEVICE_DP

    /** The window is at least 840 dp wide (a tablet in landscape, an unfolded screen). */
    @JvmStatic
    @JvmOverloads
    fun isWideScreen(context: Context? = null): Boolean = config(context).screenWidthDp >= WIDE_SCREEN_DP

    /**
     * With ORIENTATION_UNDEFINED, both isLandscape and isPortrait answer false.
     */
    @JvmStatic
    @JvmOverloads
    fun isLandscape(context: Context? = null): Boolean =
        config(context).orientation == Configuration.ORIENTATION_LANDSCAPE

    @JvmStatic
    @JvmOverloads
    fun isPortrait(context: Context? = null): Boolean =
        config(context).orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Always uses the system display density and rounds half up; for example, 5 dp at density 1.5
     * is 7.5, which gives 8 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
