/*
 * Re-enables pull-to-refresh on the fragment's content layout and triggers a refresh at once.
 */
package com.ralrofen.blog.ui.blog

internal class RefreshEmptyViewAction(private val fragment: BlogFragment) : () -> Unit {
    override fun invoke() {
        with(fragment.srlContent) {
            setEnableRefresh(true)
            autoRefresh()
        }
    }
}
