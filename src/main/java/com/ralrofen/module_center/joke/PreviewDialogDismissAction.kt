package com.ralrofen.module_center.joke

/**
 * @desc 预览小面板弹窗
 */
object PreviewDialogDismissAction : () -> Unit {
    /**
     * Dismissing the preview dialog triggers nothing further.
     */
    override fun invoke() {
        // 无需处理
    }
}
