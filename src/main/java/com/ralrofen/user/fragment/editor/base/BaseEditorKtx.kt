/*
 * Keeps a process-wide registry of editors keyed by class simple name. It creates each editor
 * through reflection on a constructor taking a Fragment, and gives editors lazy view lookups in
 * their fragment's view.
 */
package com.ralrofen.user.fragment.editor.base

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.ralrofen.libs.BaseFragment

/**
 * Shared by all fragments until clearAllEditor(). Two editor classes with the same simple name
 * share one slot.
 */
private val editorMap = mutableMapOf<String, BaseEditor2>()

private val viewFinder: BaseEditor2.(Int, View) -> View?
    get() = { id, rootView -> rootView.findViewById(id) }

/**
 * An editor already registered under the name is kept, even if another fragment created it. The
 * class needs a public constructor taking exactly Fragment, or getConstructor throws.
 */
fun <E : BaseEditor2> BaseFragment.attachEditor(editor2: Class<E>) {
    val name = editor2.simpleName
    if (!editorMap.containsKey(name)) {
        val editorInstance = editor2.getConstructor(Fragment::class.java).newInstance(this)
        editorMap[name] = editorInstance
    }
}

@Suppress("UNCHECKED_CAST")
fun <E : BaseEditor2> getEditor(editor2: Class<E>): E? {
    val name = editor2.simpleName
    // Null when nothing is registered under the name. The cast is unchecked.
    return if (editorMap.containsKey(name)) editorMap[name] as E else null
}

fun clearAllEditor() = editorMap.clear()


/**
 * Resolved once, on first access, through fragment.requireView(), so the view must exist by then.
 * The result is cached after that.
 */
fun <V : View> BaseEditor2.bind(@IdRes id: Int): Lazy<V> {
    @Suppress("UNCHECKED_CAST")
    return lazy { viewFinder(this, id, fragment.requireView()) as V }
}

/** The same lookup, named with the editor first: bind(this, R.id.x). */
@JvmName("bindOf")
fun <V : View> bind(editor: BaseEditor2, @IdRes id: Int): Lazy<V> = editor.bind(id)
