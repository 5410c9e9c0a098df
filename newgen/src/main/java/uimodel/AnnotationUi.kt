package uimodel

typealias AnnotationUi = annotations.AnnotationUi
typealias AnnotationMapper = annotations.AnnotationMapper

/** The stored form of a reader place. */
fun org.readium.r2.shared.publication.Locator.toLocator(): reading.Locations = annotations.AnnotationMapper.toLocations(this)
