package com.ralrofen.discover.adapter

import android.view.View
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click

/** A row inviting the signed-in user to get verified (opens the verifications page). */
class CertifiedVerifyIncomeProvider : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = TYPE_VERIFY_INCOME
    override val layoutId: Int
        get() = R.layout.item_certified_verify_income

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.getView<View>(R.id.btVerify).click {
            go("/user/verifications")
        }
    }

    companion object {
        /** Not used by any other row type of [SearchListAdapter]. */
        const val TYPE_VERIFY_INCOME = 9
    }
}
