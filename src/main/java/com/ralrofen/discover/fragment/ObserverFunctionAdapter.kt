/*
 * Wraps a plain function as a LiveData Observer whose equality follows the wrapped function.
 */
package com.ralrofen.discover.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter(private val function: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Two adapters around the same function compare equal, so a fresh wrapper matches one already
     * registered.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter
                && this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashes the function so that equal adapters also hash alike.
     */
    override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = function
}
