package com.ralrofen.main.activity

import com.ralrofen.common.data.entity.IntEntity

/**
 * Success callback for the gender status change. The returned value is ignored.
 */
internal object ChangeGenderStatusSuccess : Function1<IntEntity, Unit> {
    override fun invoke(it: IntEntity) {
    }
}
