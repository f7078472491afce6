/*
 * Sets up an ARouter postcard that opens the photo picker with at most three picks and the
 * activity's current selection preloaded.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.Postcard

class AddPhotoRouteInitializer(private val activity: CompanionAddActivity) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.apply {
            withBoolean("text_show", false)
            withBoolean("show_bottom_tip", false)
            withInt("max_selected_size", 3)
            // The placeholder entry is left out, so only real photos are passed as already
            // selected.
            val selectedAssets = activity.selectedAssetList.filter {
                it.path != activity.photoPlaceHolder
            }
            withParcelableArrayList("selected_assets", ArrayList(selectedAssets))
            withIntegerArrayList("select_type", arrayListOf(1))
        }
    }
}
