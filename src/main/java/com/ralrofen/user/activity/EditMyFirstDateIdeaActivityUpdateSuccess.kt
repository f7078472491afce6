package com.ralrofen.user.activity

import com.ralrofen.common.data.entity.FirstDateIdeaResultEntity

import kotlin.jvm.internal.Lambda

class EditMyFirstDateIdeaActivityUpdateSuccess(
    private val onSuccess: () -> Unit,
) : Lambda<Unit>(1), (FirstDateIdeaResultEntity) -> Unit {
    /**
     * Ignores the result entity and only runs onSuccess.
     */
    override fun invoke(it: FirstDateIdeaResultEntity) {
        onSuccess.invoke()
    }
}
