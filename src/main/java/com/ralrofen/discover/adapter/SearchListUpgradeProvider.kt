/*
 * Binds the upgrade row shared by the search list and its promotion subclasses. convert fills the
 * title, body and button text, then attaches the click action that upgradeClick returns, which
 * subclasses override to change where the button leads. The body is chosen by matching the row's
 * userId against the adapter's placeholder ids.
 */
package com.ralrofen.discover.adapter

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

/**
 * The upgrade row between search results; its text follows the row's id (message, filter or video
 * upgrade).
 */
open class SearchListUpgradeProvider(protected val lifecycleOwner: LifecycleOwner) : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_UPGRADE
    override val layoutId: Int
        get() = R.layout.item_search_upgrade

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.setText(R.id.tvUpgradeTitle, string(R.string.disc2_upgrade_title))
        // Any id other than the message and video placeholders falls to the filter text, including
        // upgradeUserIdFilter, which BigSearchFragment inserts.
        helper.setText(
            R.id.tvUpgradeContent, string(
                when (item.userId) {
                    SearchListAdapter.upgradeUserIdMessage -> R.string.disc2_upgrade_message
                    SearchListAdapter.upgradeUserIdVideo -> R.string.disc2_upgrade_video
                    else -> R.string.disc2_upgrade_filter
                }
            )
        )
        helper.setText(R.id.btUpgrade, string(R.string.disc2_upgrade_now))
        // upgradeClick() is called on every bind, so a subclass override takes effect for each row
        // it binds.
        helper.getView<View>(R.id.btUpgrade).click(upgradeClick())
    }

    /**
     * Default destination, used by plain upgrade rows; the promotion subclasses replace it.
     */
    protected open fun upgradeClick(): (View) -> Unit = { goUpgrade("PAYMENT_BANNER_INDEX_FILTER") }
}
