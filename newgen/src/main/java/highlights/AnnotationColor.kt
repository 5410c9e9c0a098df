/*
 * Lets this package name the reading annotation color as AnnotationColor.
 */
package highlights

typealias AnnotationColor = reading.AnnotationColor
