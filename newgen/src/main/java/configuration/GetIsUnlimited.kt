/*
 * Reads isUnlimited from the stored configuration and answers false while none is stored.
 */
package configuration

/** Whether the library's plan lets a patron ask for more copies of a title it already has. */
class GetIsUnlimited(private val configurationRepository: ConfigurationRepository) {
    operator fun invoke(): Boolean = configurationRepository()?.isUnlimited ?: false
}
