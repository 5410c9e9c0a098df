/*
 * Acts as a deferred factory for RecommendViewModel: nothing is resolved until invoke runs, and
 * then Koin creates or reuses the instance held in the activity's ViewModelStore, with the
 * optional qualifier and parameters passed through unchanged.
 */
package velvitro.reader_kotlin.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.recommend.viewmodels.RecommendViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RecommendViewModelProvider(
        private val activity: ComponentActivity,
        private val qualifier: Qualifier?,
        private val extrasProducer: (() -> CreationExtras)?,
        private val parameters: ParametersDefinition?
) : Function0<RecommendViewModel> {

    override fun invoke(): RecommendViewModel {
        val that = activity
        val qualifier = qualifier
        val parameters = parameters
        val store = that.viewModelStore
        // Extras are computed at call time, from the producer when present, otherwise from the
        // activity's defaults.
        val extras = extrasProducer?.invoke() ?: that.defaultViewModelCreationExtras
        val scope = that.getKoinScope()
        return resolveViewModel(
                RecommendViewModel::class,
                store,
                null,
                extras,
                qualifier,
                scope,
                parameters
        )
    }
}
