/*
 * Brings reading.Annotation and reading.Locations into the domain package, the latter as
 * LocationRequest.
 */
package domain

typealias Annotation = reading.Annotation
typealias LocationRequest = reading.Locations
