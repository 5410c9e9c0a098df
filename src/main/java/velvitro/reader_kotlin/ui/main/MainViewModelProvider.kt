/*
 * Supplies MainViewModel through Koin when invoked, tying the instance to the activity's
 * ViewModelStore so repeated calls within the activity's lifetime yield the stored instance rather
 * than a new one.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MainViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<MainViewModel> {

    override fun invoke(): MainViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // A null extrasProducer falls back to the activity's default creation extras; a non-null
        // one is called anew on each invoke.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        return resolveViewModel(
                MainViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
