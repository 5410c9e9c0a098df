/*
 * Checks whether packages are installed and opens web pages in a Custom Tab. openZendeskChat
 * builds its tab through getCustomTabsIntentBuilder, with no session.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession

object AppUtils {
    fun isPackageInstalled(packageName: String, context: Context): Boolean = try {
        // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // The platform throws this for a package that is not installed or not visible to the app.
        false
    }

    /**
     * Shows the page's title in the tab's toolbar; the session may be null.
     */
    fun getCustomTabsIntentBuilder(context: Context, session: CustomTabsSession?): CustomTabsIntent.Builder =
        CustomTabsIntent.Builder(session).setShowTitle(true)

    /** Opens the support chat's page; an empty url opens nothing. */
    fun openZendeskChat(url: String, activity: Activity) {
        if (url.isEmpty()) return
        getCustomTabsIntentBuilder(activity, null).build().launchUrl(activity, Uri.parse(url))
    }
}
