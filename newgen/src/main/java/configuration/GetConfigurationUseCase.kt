/*
 * Reads the repository's stored configuration. execute emits exactly one value, read when the flow
 * is collected, and then completes.
 */
package configuration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The stored configuration, now (`invoke`) or as a flow (`execute`). */
class GetConfigurationUseCase(private val repository: ConfigurationRepository) {
    operator fun invoke(): Configuration? = repository.get()

    fun execute(): Flow<Configuration?> = flow { emit(repository.get()) }
}
