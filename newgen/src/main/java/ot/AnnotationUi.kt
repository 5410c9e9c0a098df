/*
 * Three names from the annotations package, reused here unchanged.
 */
package ot

typealias AnnotationUi = annotations.AnnotationUi
typealias AnnotationMapper = annotations.AnnotationMapper
typealias Chapter = annotations.Chapter
