package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.LikeResultEntity

/** The like went through: runs the caller's [onSuccess]. */
class ToLikeSuccess(private val onSuccess: () -> Unit) : Function1<LikeResultEntity, Unit> {

    override fun invoke(it: LikeResultEntity) {
        onSuccess()
    }
}
