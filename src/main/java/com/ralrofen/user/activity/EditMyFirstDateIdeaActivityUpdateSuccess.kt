package com.ralrofen.user.activity

import com.ralrofen.common.data.entity.FirstDateIdeaResultEntity


class EditMyFirstDateIdeaActivityUpdateSuccess(
    private val onSuccess: () -> Unit,
) : (FirstDateIdeaResultEntity) -> Unit {
    /**
     * Ignores the result entity and only runs onSuccess.
     */
    override fun invoke(it: FirstDateIdeaResultEntity) {
        onSuccess.invoke()
    }
}
