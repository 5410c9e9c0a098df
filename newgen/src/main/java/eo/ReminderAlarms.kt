/*
 * Schedules one exact wake-up alarm per event id and posts a notification when it fires. set first
 * drops any earlier alarm for the event, then works out the trigger time from the event's start
 * and the reminder's minutes. It keeps the listener in a map that every instance shares, so cancel
 * can find it from any instance later. When the listener fires, it removes itself from the map
 * before notifying.
 */
package eo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import es.velvitro.odiloapp.R
import velvitro.reader.domain.events.Event
import velvitro.reader.domain.events.ReminderTime

/**
 * Sets an exact alarm for an event's reminder; when it goes off, a notification names the event.
 * The alarms call back into the running app (no receiver), so they last as long as its process.
 */
class ReminderAlarms(private val context: Context) {

    private val alarmManager = context.getSystemService(AlarmManager::class.java)

    fun set(event: Event, time: ReminderTime) {
        cancel(event.id)
        val start = event.startDate?.time ?: return
        // Minutes before the start, in milliseconds: 15 minutes is 900 000 ms, so a 10:00 start
        // rings at 09:45.
        val at = start - time.minutes * 60_000L
        if (at <= System.currentTimeMillis()) return
        // From Android 12 an exact alarm needs the user's permission; without it no alarm is set
        // and nothing reports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return
        val listener = AlarmManager.OnAlarmListener {
            listeners.remove(event.id)
            notify(event)
        }
        listeners[event.id] = listener
        // The listener runs on the main thread through a main-looper handler.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, at, TAG, listener, Handler(Looper.getMainLooper()))
    }

    fun cancel(eventId: String) {
        listeners.remove(eventId)?.let { alarmManager.cancel(it) }
    }

    private fun notify(event: Event) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.EVENTS_REMINDER_CHANNEL), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.i_alarm_24)
            .setContentTitle(event.title)
            .setContentText(event.location.ifEmpty { event.description })
            .setAutoCancel(true)
            .build()
        try {
            // The id comes from the event id, so a later reminder for the same event replaces its
            // notification.
            manager.notify(event.id.hashCode(), notification)
        } catch (denied: SecurityException) {
            // The notification permission was withdrawn after the check.
        }
    }

    private companion object {
        const val TAG = "EventReminder"
        const val CHANNEL = "event_reminders"
        val listeners = mutableMapOf<String, AlarmManager.OnAlarmListener>()
    }
}
