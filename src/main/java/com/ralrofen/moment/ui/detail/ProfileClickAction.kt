/*
 * Opens the moment author's profile on a view click, with the "Moments" tag and the timeline's
 * needHidden flag.
 */
package com.ralrofen.moment.ui.detail

import android.view.View
import com.ralrofen.common.router.goProfile
import kotlin.jvm.internal.Ref

class ProfileClickAction(private val isSupport: Ref.BooleanRef, private val activity: MomentDetailActivity): (View) -> Unit {
    override fun invoke(it: View) {
        // isSupport is a shared mutable flag; while its element is true, clicks do nothing.
        if (isSupport.element) return
        goProfile(userId = activity.timeLine.userId,tag = "Moments",needHidden = activity.timeLine.needHidden(), context = activity)
    }
}
