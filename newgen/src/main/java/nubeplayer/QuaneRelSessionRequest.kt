/*
 * Gives this package the name QuaneRelSessionRequest for the same qj type.
 */
package nubeplayer

typealias QuaneRelSessionRequest = qj.QuaneRelSessionRequest
