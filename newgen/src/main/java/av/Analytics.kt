/*
 * Lets package av name analytics.Analytics as Analytics; it is the same class.
 */
package av

typealias Analytics = analytics.Analytics
