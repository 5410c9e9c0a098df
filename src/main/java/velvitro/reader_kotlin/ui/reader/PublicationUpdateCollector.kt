/*
 * Applies each Publication emitted by a flow to the reader model. If a load was in progress and
 * another href was queued meanwhile, this publication is dropped and the queued href is requested
 * through onEpubPageChanged. Otherwise loading is cleared, href becomes the current href, and the
 * publication is published with a starting locator: the end of the resource after a previous-page
 * action, or else nextLocator, falling back to currentLocator. loadingHref is cleared on both
 * paths.
 */
package velvitro.reader_kotlin.ui.reader

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import timber.log.Timber

class PublicationUpdateCollector(
    private val href: String,
    private val model: ReaderViewModel
) : FlowCollector<Publication> {

    override suspend fun emit(value: Publication) {
        Timber.d("ReaderViewModel update publication $href")
        Timber.d("ReaderViewModel navigate to ${model.currentLocator}")
        // A href queued during this load wins, and this publication is not published; nextHref is
        // cleared before the call so the queued href is consumed only once.
        if (model.loading && model.nextHref != null) {
            Timber.d("ReaderViewModel load deferred href ${model.nextHref}")
            model.loading = false
            val deferredHref = model.nextHref!!
            model.nextHref = null
            model.onEpubPageChanged(null, deferredHref)
        } else {
            model.loading = false
            model._readerState.update { it.copy(loading = false) }
            model.currentHref = href
            Timber.d("Set publication onEpubPageChanged locator: ${model.currentLocator?.locations?.k()} ${model.currentLocator?.locations?.i()}")
            Timber.d("Set publication onEpubPageChanged savedlocator: ${model.nextLocator}")
            // onClickPrevPage is a one-shot flag, reset here so later loads use the saved or
            // current locator.
            if (model.onClickPrevPage) {
                model.onClickPrevPage = false
                // The link is looked up in the publication held in state before this update, not
                // in value; with no match, href is empty and type falls back to XHTML.
                val lastLink = model._publicationState.value.publication?.j()?.find {
                    it.href == model.currentHref
                }
                val href = lastLink?.href ?: ""
                val type = lastLink?.type ?: "application/xhtml+xml"
                val title = lastLink?.title
                // Going back opens the current resource at its end
                model._publicationState.value = ReaderViewModel.HighlightSelection(
                    publication = value,
                    locator = Locator(href, type, title, Locator.Locations(progression = 1.0))
                )
            } else {
                // nextLocator takes priority over currentLocator, and both may be null.
                model._publicationState.value = ReaderViewModel.HighlightSelection(
                    publication = value,
                    locator = model.nextLocator ?: model.currentLocator
                )
            }
            // nextLocator is cleared so that it applies to one load only.
            model.nextLocator = null
        }
        model.loadingHref = null
    }
}
