/*
 * Builds a `RecordDetailViewModel` through Koin each time it is invoked, so it can act as a lazy
 * view model factory for a fragment.
 */
package velvitro.reader_kotlin.ui.record

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RecordDetailViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parametersProducer: (() -> ParametersHolder)?,
) : () -> ViewModel {
    /**
     * The store comes from `ownerProducer` on each call, so the owner is resolved when the model
     * is requested, not when this provider is built.
     */
    override fun invoke(): ViewModel = resolveViewModel(
        RecordDetailViewModel::class,
        ownerProducer().viewModelStore,
        null,
        extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
        qualifier,
        fragment.getKoinScope(),
        parametersProducer
    )
}
