/*
 * Binds the social media badges row of a profile from the hosting adapter's user. Each bind builds
 * a fresh UserProfileSocialMediaAdapter, so no badge state carries over between binds, and every
 * badge tap opens the "/tabAppCenter/socialMediaBadges" route. A null or empty badge list hides
 * both the list and its background layer.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileSocialMediaProvider: BaseItemProvider<Any>() {
    override val itemViewType: Int get() {
        return "39".toInt()
    }

    override val layoutId: Int get() {
        return R.layout.social_media_badges_list
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val recyclerView = helper.getView<RecyclerView>(R.id.rv_list_social_media_badges)
        val bgLayer = helper.getView<ImageView>(R.id.bg_layer)
        val adapter = UserProfileSocialMediaAdapter()
        adapter.setOnItemClick {
            go("/tabAppCenter/socialMediaBadges")
        }
        // isNullOrEmpty covers both a missing list and a list with no badges, and both take the
        // hidden branch.
        if(!user.socialMediaBadges.isNullOrEmpty()) {
            adapter.setList(user.socialMediaBadges)
            recyclerView.visible()
            bgLayer.visible()
        } else {
            recyclerView.gone()
            bgLayer.gone()
        }
        // The layout manager and adapter are set in both branches, even when the list is hidden.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
    }

}
