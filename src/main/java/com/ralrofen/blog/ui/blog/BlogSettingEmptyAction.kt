package com.ralrofen.blog.ui.blog

/**
 * This fills a required no-argument callback with an action that does nothing.
 */
internal object BlogSettingEmptyAction : () -> Unit {
    override fun invoke() {

    }
}
