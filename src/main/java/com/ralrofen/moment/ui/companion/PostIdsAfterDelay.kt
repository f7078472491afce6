/*
 * Joins the photos' attachIds with the default ", " separator, so ids a and b give "a, b". It then
 * posts the companion with that text after 200 ms on the calling thread's looper.
 */
package com.ralrofen.moment.ui.companion

import android.os.Handler
import com.ralrofen.common.data.entity.PhotoEntity

class PostIdsAfterDelay(private val activity: CompanionAddActivity) :
    (List<PhotoEntity>) -> Unit {
    override fun invoke(list: List<PhotoEntity>) {
        val ids = list.joinToString(transform = PhotoIdLabel)
        Handler().postDelayed(
            { activity.postCompanion(ids) },
            200
        )
    }
}
