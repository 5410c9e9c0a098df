/*
 * Exposes the domain IsAccessibilityActive type in this package under the same name.
 */
package accessibility

typealias IsAccessibilityActive = domain.IsAccessibilityActive
