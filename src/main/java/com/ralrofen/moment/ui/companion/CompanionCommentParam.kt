package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.CompanionEntity

internal class CompanionCommentParam(
    private val item: CompanionEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // The whole CompanionEntity is passed as a Serializable extra under KEY_COMPANION: a copy,
        // as a device's parcel hands over, so the comment screen's count is not also the list row's.
        postcard.withSerializable("KEY_COMPANION", item.copy())
    }
}
