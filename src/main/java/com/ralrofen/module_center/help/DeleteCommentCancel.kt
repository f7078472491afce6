/*
 * No-op handler passed as the cancel button action of the delete-comment dialog.
 */
package com.ralrofen.module_center.help

object DeleteCommentCancel :()->Unit{
    override fun invoke() {

    }
}
