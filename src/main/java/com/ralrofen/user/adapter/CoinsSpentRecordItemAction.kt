/*
 * Click action for a coins-spent record. It opens the related profile, tagged with source
 * "Spent_Record", when isShowProfile is 1. For any other value it shows an unavailable-user toast.
 */
package com.ralrofen.user.adapter

import com.ralrofen.common.data.entity.CoinsSpentRecordEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * Holds one record and runs as a plain () -> Unit, so it can be passed wherever a no-argument
 * click lambda is expected.
 */
internal class CoinsSpentRecordItemAction(
        private val item: CoinsSpentRecordEntity
) : Function0<Unit> {
    override operator fun invoke() {
        if (item.isShowProfile == 1) {
            goProfile(profileId = item.profId, from = "Spent_Record")
        } else {
            ToastUtils.textToast(string(R.string.label_user_unavailable_tip))
        }
    }
}
