/*
 * Defers creation of DrawerViewModel until invoked, so it can back a lazy property. Each call asks
 * Koin for the view model in the activity's ViewModelStore, which hands back the instance already
 * stored there if one exists.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.main.drawer.DrawerViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DrawerViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<DrawerViewModel> {

    override fun invoke(): DrawerViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // The producer, if given, runs on every call; without one the activity's default creation
        // extras are used.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        return resolveViewModel(
                DrawerViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
