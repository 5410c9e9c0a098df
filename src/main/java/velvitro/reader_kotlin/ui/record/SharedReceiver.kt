/*
 * Tracks a share-confirm analytics event only when the intent carries
 * Intent.EXTRA_CHOSEN_COMPONENT, then calls abortBroadcast. Analytics is looked up from Koin on
 * each receive.
 */
package velvitro.reader_kotlin.ui.record

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import av.Analytics
import org.koin.java.KoinJavaComponent

class SharedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        if (chosen != null) {
            KoinJavaComponent.get<Analytics>(Analytics::class.java).trackEvent("EVENT_SHARE_TITLE_CONFIRM")
        }
        abortBroadcast()
    }
}
