/*
 * Produces UpdateAppViewModel on demand through Koin, storing it in the activity's ViewModelStore
 * so repeated invokes share one instance while that store lives.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.update.viewModels.UpdateAppViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class UpdateAppViewModelProvider(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: ParametersDefinition?
) : Function0<UpdateAppViewModel> {

    override fun invoke(): UpdateAppViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // The producer, when present, is invoked on every call; otherwise the activity's defaults
        // apply.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        // No key is supplied, so the library picks the key for the store entry.
        return resolveViewModel(
            UpdateAppViewModel::class,
            store,
            null,
            extras,
            qualifier,
            scope,
            parameters
        )
    }
}
