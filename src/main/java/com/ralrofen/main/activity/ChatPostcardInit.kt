/*
 * Fills a router Postcard for opening a chat from an offline push. The room id, user id and name
 * are packed into a ListUserEntity, which is serialized to JSON under one string key, and a second
 * key records Offline_Push as the source.
 */
package com.ralrofen.main.activity

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class ChatPostcardInit(private val roomId:String,private val userId:String,private val userName:String) :(Postcard)->Unit{
        override fun invoke(postcard:Postcard) {
            postcard.withString(
                "chat_user_item_data_key",
                JsonUtil.toJson(
                    ListUserEntity(
                        roomId = roomId,
                        userId = userId,
                        username = userName
                    )
                )
            )
            // This source tag is separate from the user data, so both keys must be set for the
            // chat screen to get the full context.
            postcard.withString(
                "chat_user_open_from",
                "Offline_Push"
            )
        }
}
