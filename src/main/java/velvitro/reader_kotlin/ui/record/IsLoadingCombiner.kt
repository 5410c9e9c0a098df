/*
 * Reports loading while any one of three flags is true.
 */
package velvitro.reader_kotlin.ui.record

class IsLoadingCombiner {
    operator fun invoke(first: Boolean, second: Boolean, third: Boolean) = first || second || third
}
