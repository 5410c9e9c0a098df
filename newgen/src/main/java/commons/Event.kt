/*
 * Makes event.Event usable from the commons package, with its type parameter kept.
 */
package commons

typealias Event<T> = event.Event<T>
