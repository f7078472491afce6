package com.ralrofen.blog.ui.detail

import android.view.View
import com.ralrofen.common.router.goProfile
import kotlin.jvm.internal.Ref

class OpenProfileClick(
    private val isSupport: Ref.BooleanRef,
    private val activity: BlogDetailActivity,
) : (View) -> Unit {
    override fun invoke(p1: View) {
        // While isSupport is set, clicks do nothing; the ref is read per click.
        if (isSupport.element) return
        activity.blogEntity.let {
            val toUserId = it.userId
            // The hidden flag comes from the same entity.
            goProfile(
                userId = toUserId,
                pageFrom = "blog",
                isHidden = it.needHidden(),
                context = activity
            )
        }
    }
}
