/*
 * Resolves the Analytics dependency from Koin when invoked, using the scope getKoinScope finds for
 * the given component along with the optional qualifier and parameters.
 */
package velvitro.reader_kotlin.ui.main

import analytics.Analytics
import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class KoinResolverLambda(
        private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
) : Function0<Analytics> {
    override fun invoke(): Analytics {
        val lambda = callbacks
        val scope = lambda.getKoinScope()
        // The lookup is repeated on every call.
        return scope.get(Analytics::class, qualifier, parameters)
    }
}
