/*
 * Decides whether today's update check may run by comparing date strings, and stores the date
 * after a check.
 */
package usecases

import datasource.PreferenceDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The update check runs at most once a day: true unless today's date ("yyyy/MM/dd") is the one stored. */
class CanCheckAppUpdate(private val preferences: PreferenceDataSource) {
    fun flow(): Flow<Boolean> = flow {
        // The stored value must come from this same pattern and locale, since only an exact string
        // match blocks the check. A date stored in any other form keeps the result true.
        val today = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date())
        emit(preferences.getLastNotificationUpdateApp() != today)
    }
}

class StoreLastNotificationUpdateApp(private val preferences: PreferenceDataSource) {
    /**
     * The caller formats the date; nothing here checks its form.
     */
    fun save(date: String) = preferences.setLastNotificationUpdateApp(date)
}
