/*
 * Gives the base options sheet and dialog names inside this package.
 */
package velvitro.reader_kotlin.ui.commons.views

typealias OptionsBottomSheetDialog = base.OptionsBottomSheet

typealias OptionsDialog = base.OptionsDialog
