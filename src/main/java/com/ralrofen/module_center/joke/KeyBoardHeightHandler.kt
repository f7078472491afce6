package com.ralrofen.module_center.joke

/**
 * Callback for keyboard height changes. Every height, including zero, is ignored.
 */
object KeyBoardHeightHandler : (Int) -> Unit {
    override fun invoke(height: Int) {
        // 键盘高度变化时不做处理
    }
}
