/*
 * Gives any Context an isTablet() call that hands that context to DeviceUtils.isTablet.
 */
package yr

import android.content.Context
import device.DeviceUtils

fun Context.isTablet(): Boolean = DeviceUtils.isTablet(this)
