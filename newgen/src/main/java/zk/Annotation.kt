/*
 * Makes reading.Annotation and reading.AnnotationColor reachable under this package, as the same
 * types.
 */
package zk

typealias Annotation = reading.Annotation
typealias AnnotationColor = reading.AnnotationColor
