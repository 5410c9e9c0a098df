/*
 * Converts dp to pixels through DeviceUtils.dpToPx; the receiving Context is not passed on.
 */
package zu

import android.content.Context
import device.DeviceUtils

fun Context.dp(value: Int): Int = DeviceUtils.dpToPx(value)
