/*
 * Orders locators by their distance to a fixed target, as computed by the view model's
 * distanceBetween, so an ascending sort puts the nearest locator first.
 */
package velvitro.reader_kotlin.ui.reader

import java.util.Comparator
import org.readium.r2.shared.publication.Locator

class DistanceComparator(
    private val viewModel: ReaderViewModel,
    private val target: Locator              // ubicación de referencia
) : Comparator<Locator> {
    override fun compare(o1: Locator, o2: Locator): Int {
        val d1 = viewModel.distanceBetween(o1, target)
        val d2 = viewModel.distanceBetween(o2, target)

        return compareValues(d1, d2)
    }
}
