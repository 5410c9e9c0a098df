/*
 * Adapts a one-argument function into a LiveData observer whose identity is that of the function.
 */
package velvitro.reader_kotlin.ui.main

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Observer backed by a function; equal to any observer adapting the same function.
class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

    override val functionDelegate: Function<*>
        get() = function

    override fun equals(other: Any?): Boolean {
        // Both casts must succeed; any other object is unequal, including an Observer that is not
        // a FunctionAdapter.
        val otherObserver = other as? Observer<*> ?: return false
        val otherAdapter = other as? FunctionAdapter ?: return false
        return functionDelegate == otherAdapter.functionDelegate
    }

    /**
     * Hashes the same delegate that equals compares, so equal observers get equal hash codes.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()

}
