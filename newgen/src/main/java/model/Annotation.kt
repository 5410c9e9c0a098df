/*
 * Gives reading.Annotation and reading.AnnotationColor the names the model package uses.
 */
package model

typealias Annotation = reading.Annotation
typealias HighlightColor = reading.AnnotationColor
