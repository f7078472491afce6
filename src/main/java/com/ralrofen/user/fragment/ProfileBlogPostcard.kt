/*
 * Fills a postcard with the fragment's profile id and a go-to-blog flag taken from the
 * app_has_blog boolean resource, so builds with different resources route differently.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.extend.boolean
import com.ralrofen.common.R

internal class ProfileBlogPostcard(private val fragment: TabMeFragment) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withInt("key_profile_id", fragment.userInfo.userId.toInt())
        postcard.withBoolean("key_go_to_blog", fragment.boolean(R.bool.app_has_blog))
    }
}
