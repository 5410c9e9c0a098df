/*
 * Sets isSelected on the mark's ImageView, true for check and false for uncheck; nothing else
 * about the view changes.
 */
package velvitro.reader_kotlin.ui.notification.views

import android.widget.ImageView

// The select-all mark of the notification list: ticked while selected. Both return the view, so
// a call can be chained (the screen's select-all click relies on uncheck() giving non-null).

fun ImageView.check(): ImageView = apply { isSelected = true }

fun ImageView.uncheck(): ImageView = apply { isSelected = false }
