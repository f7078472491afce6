package com.ralrofen.profile.fragment

import com.alibaba.android.arouter.facade.Postcard

/**
 * 路由跳转时附带 jump_to_add 参数
 */
object JumpToAddPostcardConfig : (Postcard) -> Unit {
    override fun invoke(it: Postcard) {
        // Adds jump_to_add=true to the route's extras; nothing else is changed.
        it.withBoolean("jump_to_add", true)
    }
}
