/*
 * Postcard setup that passes the fragment's upgrade banner list as a JSON string, since the
 * postcard carries it as text.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.utils.json.JsonUtil

internal class UpgradeBannerListPostcard(private val fragment: TabMeFragment) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("UPGRADE_BANNER_LIST", JsonUtil.toJson(fragment.profileUpgradeBeanList))
    }
}
