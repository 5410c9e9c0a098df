/*
 * Resolves MediaPlayerViewModel lazily from Koin for the given activity, passing along an optional
 * qualifier and parameter definition. The view model lives in the activity's ViewModelStore, so it
 * survives configuration changes and is shared by later calls on the same activity.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.mediaplayer.viewmodels.MediaPlayerViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<MediaPlayerViewModel> {

    override fun invoke(): MediaPlayerViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // Extras come from the producer when supplied, else from the activity's defaults.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        // The scope is looked up per call, not cached.
        val scope = that.getKoinScope()
        return resolveViewModel(
                MediaPlayerViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
