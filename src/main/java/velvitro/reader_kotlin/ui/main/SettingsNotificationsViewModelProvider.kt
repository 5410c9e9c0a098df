/*
 * Looks up SettingsNotificationsViewModel from Koin when invoked, scoped to the activity's
 * ViewModelStore so the instance created by the first call is the one returned by later calls
 * during the same activity lifetime. The qualifier and parameter definition, both optional, are
 * forwarded unchanged.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.settings.viewmodels.SettingsNotificationsViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SettingsNotificationsViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<SettingsNotificationsViewModel> {

    override fun invoke(): SettingsNotificationsViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // A missing producer means the activity's default creation extras are used instead.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        return resolveViewModel(
                SettingsNotificationsViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
