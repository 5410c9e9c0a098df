/*
 * Lazily builds one shared holder of service keys, read from string resources.
 */
package keys

import android.content.Context
import es.velvitro.odiloapp.R

/** The third-party service keys the build puts in the app's resources, read once per process. */
class ApiKeys private constructor(context: Context) {

    val zendeskAccountKey: CharArray = context.getString(R.string.zendesk_account_key).toCharArray()

    companion object {
        @Volatile
        private var instance: ApiKeys? = null

        // Double-checked locking on a volatile field creates a single instance, holding the
        // application context rather than the caller's.
        fun getInstance(context: Context): ApiKeys =
            instance ?: synchronized(this) { instance ?: ApiKeys(context.applicationContext).also { instance = it } }
    }
}
