/*
 * Wraps the lookup of NavigationViewModel in a Function0 so the activity can create it on first
 * use. Each invoke asks Koin for the view model in the activity's ViewModelStore, so calls made
 * during the same activity lifetime return the same stored instance.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class NavigationViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<NavigationViewModel> {

    override fun invoke(): NavigationViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // Falls back to the activity's default extras only when no producer was given.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        return resolveViewModel(
                NavigationViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
