/*
 * Lets code in the common package use base.OptionsBottomSheet under the same short name.
 */
package common

typealias OptionsBottomSheet = base.OptionsBottomSheet
