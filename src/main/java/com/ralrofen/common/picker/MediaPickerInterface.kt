/*
 * Contract for pickers: register a typed result callback, then start.
 */
package com.ralrofen.common.picker

interface MediaPickerInterface<T> {

    fun onResult(result: (T) -> Unit): BasePickerProvider<T>

    fun start()

}
