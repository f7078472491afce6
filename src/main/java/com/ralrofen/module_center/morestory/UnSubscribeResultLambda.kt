package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity

internal object UnSubscribeResultLambda : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
    }
}
