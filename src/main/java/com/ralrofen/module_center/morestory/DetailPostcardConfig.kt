/*
 * Fills a navigation Postcard for the detail page with the story serialized to JSON, the adapter's
 * category name and photo flag, and a request to show the soft keyboard.
 */
package com.ralrofen.module_center.morestory

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.libs.utils.json.JsonUtil

class DetailPostcardConfig(
    private val item: MoreInfoStoryEntity,
    private val adapter: MoreInfoListAdapter
) : (Postcard) -> Unit {

    override fun invoke(postcard: Postcard) {
        postcard.withString(
            "more_info_entity", JsonUtil.toJson(item)
        )

        postcard.withString(
            "category_name", adapter.categoryName
        )

        // Always true here, unlike the photo flag, which comes from the adapter.
        postcard.withBoolean(
            "key_show_softboard", true
        )

        postcard.withBoolean(
            "key_show_photos", adapter.isShowPhotos
        )

    }
}
