/*
 * Wraps the reset request in a cold flow: the call runs on each collection, and its failure
 * reaches the collector.
 */
package usecases

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import remote.DataSource

/** Asks the server to send the password-reset message to the user with this identifier; emits once it is accepted. */
class SendRecoverPass(private val dataSource: DataSource) {
    fun execute(userId: String): Flow<Unit> = flow { emit(dataSource.sendRecoverPassword(userId)) }
}
