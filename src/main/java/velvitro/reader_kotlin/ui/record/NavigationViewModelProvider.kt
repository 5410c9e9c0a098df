/*
 * Builds a `NavigationViewModel` through Koin on each call, for use as a lazy view model factory
 * tied to a fragment.
 */
package velvitro.reader_kotlin.ui.record

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import velvitro.reader_kotlin.ui.commons.viewmodel.NavigationViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class NavigationViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parametersProducer: (() -> ParametersHolder)?,
) : () -> ViewModel {
    /**
     * The view model store owner is produced at call time. The Koin scope is the fragment's own,
     * and `parametersProducer` is passed on unevaluated.
     */
    override fun invoke(): ViewModel = resolveViewModel(
        NavigationViewModel::class,
        ownerProducer().viewModelStore,
        null,
        extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
        qualifier,
        fragment.getKoinScope(),
        parametersProducer
    )
}
