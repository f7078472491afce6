/*
 * Reads the help text from the user of the owning UserProfileBaseAdapter, not from the item, so
 * the cast fails if the provider is attached to any other adapter.
 */
package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.profile.R

/** Provider for view type 26: the user's help-center entry. */
class UserProfileHelpCenterProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_HELP_CENTER.toInt()

    override val layoutId: Int = R.layout.item_profile_help_center

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.tv_help_center_content, (getAdapter() as UserProfileBaseAdapter).user.help)
    }
}
