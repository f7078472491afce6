package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.router.goProfile

internal class ProfileClickListener(
    private val item: MoreInfoComment,
    private val view: ImageView
) : (View) -> Unit {

    override fun invoke(clickView: View) {
        // The clicked view is ignored; the context comes from the bound ImageView, and the source
        // is left empty.
        goProfile(userId = item.userId, pageFrom = "", isHidden = item.needHidden(), context = view.context)
    }
}
