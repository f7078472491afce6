/*
 * Puts the notification settings page path into a postcard as its start-page extra.
 */
package com.ralrofen.message

import com.alibaba.android.arouter.facade.Postcard

object GuideNotificationSettingRoute:(Postcard) -> Unit{
    override fun invoke(postcard: Postcard) {
        postcard.withString("key_start_page", "/setting/setting_new_notification")
    }
}
