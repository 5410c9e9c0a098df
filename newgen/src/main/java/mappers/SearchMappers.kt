/*
 * Maps search facets and records into domain types, and domain facets into the filter models of
 * the search screen.
 */
package mappers

import search.SearchFacet
import usecases.GetFacetNames
import velvitro.reader_kotlin.ui.search.domain.SearchFilterUI
import velvitro.reader_kotlin.ui.search.domain.SearchFilterValueUI

fun pj.SearchFilter.toSearchFacet() = SearchFacet(id, name, values.map { SearchFacet.Value(it.id, it.name, it.count) })

fun dk.Record.toSearchRecord() = search.SearchRecord(id, title, author, coverUrl, format, isbn)

/** A facet with no values gives no filter; the format facet's values carry their logo (the value's key). */
fun SearchFacet.toSearchFilterUI(): SearchFilterUI? {
    // For example, in the format facet a value with id x gets iconId x. In every other facet
    // iconId is empty and isTypeFormat is false. criteria is always null here.
    if (values.isEmpty()) return null
    val isFormat = name == GetFacetNames.FORMAT
    return SearchFilterUI(name, label, values.map {
        SearchFilterValueUI(
            name = it.id,
            nameToShow = it.name,
            iconId = if (isFormat) it.id else "",
            value = it.count,
            isTypeFormat = isFormat,
            isTypeAvailability = name == GetFacetNames.AVAILABILITY,
            criteria = null,
        )
    })
}
