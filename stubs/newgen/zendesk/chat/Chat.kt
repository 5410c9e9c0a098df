// Stand-in for the Zendesk Chat SDK (zendesk.chat, served only by Zendesk's own repository):
// only what VelvitroApp calls. init keeps the application context and the account key for the
// chat sessions the SDK would open; a blank key leaves chat uninitialised.
package zendesk.chat

import android.content.Context

enum class Chat {
    INSTANCE;

    var accountKey: String? = null
        private set
    var context: Context? = null
        private set

    val isInitialized: Boolean get() = accountKey != null

    fun init(context: Context, accountKey: String) {
        if (accountKey.isBlank()) return
        this.context = context.applicationContext
        this.accountKey = accountKey
    }
}
