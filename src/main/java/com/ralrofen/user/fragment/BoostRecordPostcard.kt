/*
 * Fills a router postcard with the profile id, avatar and username, all read from the fragment's
 * user info each time it is invoked.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal class BoostRecordPostcard(private val fragment: TabMeFragment) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withInt("boost_record_profile_id", fragment.userInfo.userId.toInt())
        postcard.withString("boost_record_avatar", fragment.userInfo.avatar)
        postcard.withString("boost_record_user_name", fragment.userInfo.username)
    }
}
