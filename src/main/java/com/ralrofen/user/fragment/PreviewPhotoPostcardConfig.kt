package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Configures the photo-preview [Postcard] for viewing a photo set.
 *
 * @property photos List of photos to preview
 * @property index Starting index in the preview set
 */
internal class PreviewPhotoPostcardConfig(private val photos: ArrayList<PhotoEntity>, private val index: Int) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.run {
            // Photos travel as a JSON string rather than as a list extra.
            withString("photos", JsonUtil.toJson(photos))
            // Negative indexes are clamped, e.g. -1 becomes 0. An index past the end of photos is
            // passed through unchanged.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(UserManager.instance.user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
