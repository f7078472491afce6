package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal object TabMeFragmentGoToEditProfile1 : (Postcard) -> Unit {
    /**
     * Leaves the postcard unchanged; navigation proceeds with no extras added.
     */
    override fun invoke(postcard: Postcard) {

    }
}
