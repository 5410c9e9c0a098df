/*
 * Makes domain.IsAccessibilityActive reachable under this package's name, as the very same type.
 */
package yo

typealias IsAccessibilityActive = domain.IsAccessibilityActive
