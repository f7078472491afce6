/*
 * Fills a router Postcard with SHOW_GOLD_PARAM set to true and Expiring_Push_Message as the
 * key_open_from value.
 */
package com.ralrofen.main.activity

import com.alibaba.android.arouter.facade.Postcard

internal object ExpiringPushPostcardInit :(Postcard)->Unit{
        override fun invoke(postcard:Postcard) {
            postcard.withBoolean("SHOW_GOLD_PARAM", true)
            postcard.withString("key_open_from", "Expiring_Push_Message")
        }
}
