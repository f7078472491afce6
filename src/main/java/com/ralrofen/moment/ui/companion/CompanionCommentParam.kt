package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.CompanionEntity

internal class CompanionCommentParam(
    private val item: CompanionEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // The whole CompanionEntity is passed as a Serializable extra under KEY_COMPANION.
        postcard.withSerializable("KEY_COMPANION", item)
    }
}
