package com.ralrofen.message.fragment

import com.ralrofen.common.data.entity.BooleanEntity

internal class CreateAdapterHiddenGenderResultHandler(
    private val hiddenGender: Int,
) : (BooleanEntity) -> Unit {
    /**
     * Success callback for the privacy request; its body has no effect.
     */
    override fun invoke(it: BooleanEntity) {
    }
}
