/*
 * Reads build-time boolean resources on every call, with no caching.
 */
package utils

import android.content.Context
import es.velvitro.odiloapp.R
import org.koin.java.KoinJavaComponent

/**
 * Settings of the app's build (values/notification_config.xml), read through the application's
 * context: whether the app bar has the library's own look (its icons tinted, no back button) and
 * whether the notification list opens its first notification by itself.
 */
object AppSettings {
    /**
     * The Context is fetched from Koin every time, so Koin must already be started with a Context
     * registered, or this throws.
     */
    private fun flag(id: Int) = KoinJavaComponent.get<Context>(Context::class.java).resources.getBoolean(id)

    fun hasCustomAppBar(): Boolean = flag(R.bool.hasCustomAppBar)

    fun isNotificationPreselectEnabled(): Boolean = flag(R.bool.notificationPreselect)
}
