/*
 * Registers two item providers: VerificationCommonProvider renders the ordinary rows and receives
 * all the navigation callbacks, while the inline header provider shows only the title. getItemType
 * sends each entity to one of them by its type field.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.user.R

/** The verifications list: section headers (type -1) and one row for each verification. */
class VerificationAdapter(
    data: MutableList<VerificationsEntity>,
    goVerifyPhoto: () -> Unit,
    goVerifyEmail: () -> Unit,
    goVerifyPhone: () -> Unit,
    goDownloadCertificate: (type: Int) -> Unit,
    goVerifyIncome: (type: Int) -> Unit,
    goVerifyQualitySingle: () -> Unit,
) : BaseProviderMultiAdapter<VerificationsEntity>(data) {

    init {
        addItemProvider(VerificationCommonProvider(goVerifyPhoto, goVerifyEmail, goVerifyPhone, goDownloadCertificate, goVerifyIncome, goVerifyQualitySingle))
        addItemProvider(object : BaseItemProvider<VerificationsEntity>() {
            override val itemViewType: Int = HEADER
            override val layoutId: Int = R.layout.item_verification_header
            override fun convert(helper: BaseViewHolder, item: VerificationsEntity) {
                helper.getView<TextView>(R.id.tv_verification_header).text = item.title
            }
        })
    }

    /**
     * Only type -1 is a header; every other type, whatever its value, goes to the common provider
     * as view type 0.
     */
    override fun getItemType(data: List<VerificationsEntity>, position: Int): Int = if (data[position].type == -1) HEADER else 0

    companion object {
        /**
         * Headers use view type 1; all other rows use 0.
         */
        private const val HEADER = 1
    }
}
