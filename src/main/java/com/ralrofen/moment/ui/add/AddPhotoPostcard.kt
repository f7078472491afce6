/*
 * Fills a router Postcard with picker extras: the text and bottom tip are hidden, selection is
 * capped at the activity's maximum, and the current assets are passed without the placeholder
 * entry. The select types are [1, 2] when the moment_need_video_tab resource is true and [1]
 * otherwise, and video is limited to 11–60 with trimming enabled.
 */
package com.ralrofen.moment.ui.add

import android.os.Parcelable
import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean_

internal class AddPhotoPostcard(private val activity: AddMomentActivity):(Postcard)->Unit{
    override fun invoke(postcard: Postcard) {
        // Filtering on path removes the placeholder slot, so only real assets count toward
        // max_selected_size.
        postcard.withBoolean("text_show", false)
            .withBoolean("show_bottom_tip", false)
            .withInt("max_selected_size", activity.uploadPhotoMaxCount)
            .withParcelableArrayList(
                "selected_assets",
                ArrayList<Parcelable>(activity.selectedAssetList.filter { it.path != activity.photoPlaceHolder })
            )
            .withIntegerArrayList(
                "select_type",
                if (boolean_(activity, R.bool.moment_need_video_tab)) arrayListOf(1, 2)
                else arrayListOf(1)
            )
            //视频参数：最短 11，最长 60
            .withInt("min_duration", 11)
            .withInt("max_duration", 60)
            .withBoolean("trimmable", true)
    }
}
