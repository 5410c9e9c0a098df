/*
 * Exposes reading.Annotation under package annotation as the same type, not a copy.
 */
package annotation

typealias Annotation = reading.Annotation
