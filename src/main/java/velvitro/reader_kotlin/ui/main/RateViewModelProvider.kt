/*
 * Resolves RateViewModel from Koin against the activity's ViewModelStore whenever invoked; the
 * store keeps the created instance, so later calls on the same activity get it back instead of a
 * fresh one.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.rate.viewmodels.RateViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RateViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<RateViewModel> {

    override fun invoke(): RateViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // Without a producer, the activity's default creation extras are used.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        // The Koin scope is fetched from the activity on each call.
        val scope = that.getKoinScope()
        return resolveViewModel(
                RateViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
