package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity

object SubscribeSuccessHandler : (BooleanEntity) -> Unit {

    /**
     * Ignores the result; the bookmark view was already toggled beforehand.
     */
    override fun invoke(it: BooleanEntity) {
    }
}
