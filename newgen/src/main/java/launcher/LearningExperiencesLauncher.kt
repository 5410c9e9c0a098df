/*
 * Opens an address either in a custom tab or through a system chooser, passing any headers in the
 * same way in both cases. The headers map becomes a Bundle under the browser's extra-headers key.
 */
package launcher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a learning experience (a book club's page) at its address: in a custom tab of the app, or,
 * when `external`, in the browser the patron picks (the chooser shows the title). `headers` are
 * sent with the page request, null for none.
 */
class LearningExperiencesLauncher(
    private val activity: AppCompatActivity,
    private val title: String,
    private val url: String,
    private val headers: Map<String, String>?,
    private val external: Boolean,
) {
    fun launch() {
        val uri = Uri.parse(url)
        // Each header becomes a string entry; null headers add no extra.
        val extraHeaders = headers?.let { map -> Bundle().apply { map.forEach { (k, v) -> putString(k, v) } } }
        if (external) {
            val view = Intent(Intent.ACTION_VIEW, uri)
            extraHeaders?.let { view.putExtra(Browser.EXTRA_HEADERS, it) }
            // The chooser lets the patron pick the app and shows the title.
            activity.startActivity(Intent.createChooser(view, title))
        } else {
            val tab = CustomTabsIntent.Builder().setShowTitle(true).build()
            extraHeaders?.let { tab.intent.putExtra(Browser.EXTRA_HEADERS, it) }
            tab.launchUrl(activity, uri)
        }
    }
}
