/*
 * A shared lambda that returns false every time it is invoked.
 */
package velvitro.reader_kotlin.ui.main

val alwaysFalse: () -> Boolean = { false }
