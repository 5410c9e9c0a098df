/*
 * Sorts resources by order, highest first, because the arguments are swapped.
 */
package velvitro.reader_kotlin.ui.record

import bl.RecordResource
import java.util.Comparator

class ResourceOrderComparator : Comparator<RecordResource> {
    override fun compare(o1: RecordResource, o2: RecordResource) =
        compareValues(o2.order, o1.order)
}
