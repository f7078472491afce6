/*
 * Postcard setup that sets the choose_more_info flag to true before navigation.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal object ChooseMoreInfoPostcard : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withBoolean("choose_more_info", true)
    }
}
