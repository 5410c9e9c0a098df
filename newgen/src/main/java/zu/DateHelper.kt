/*
 * Makes utils.DateUtils reachable here under the name DateHelper, as the same type.
 */
package zu

typealias DateHelper = utils.DateUtils
