/*
 * Holds the data behind one option row; the secondary constructor and position match callers that
 * build options by position.
 */
package velvitro.reader_kotlin.ui.commons.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One entry of an options sheet or dialog: its id (its position in the list where the screen
 * counts them so), its label and icon (0 for none), and whether it shows as the current choice.
 */
data class Option(
    val id: Int = 0,
    @StringRes val labelRes: Int = 0,
    @DrawableRes val icon: Int = 0,
    val selected: Boolean = false
) {
    /**
     * Positional form that maps position, title and image onto id, label and icon; selected stays
     * false.
     */
    constructor(position: Int, @StringRes title: Int, @DrawableRes image: Int) :
        this(id = position, labelRes = title, icon = image)

    /**
     * Always the same value as id.
     */
    val position: Int
        get() = id
}
