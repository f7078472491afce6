/*
 * Fills an ARouter Postcard for the chat route with the profile user serialized to JSON and a tag
 * naming the profile as the opening screen.
 */
package com.ralrofen.profile.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class ActionMessageArgs(private val entity: UserEntity) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // The whole entity travels as one JSON string, so the receiver must parse it back into a
        // user.
        postcard.withString("chat_user_item_data_key", JsonUtil.toJson(entity))
        postcard.withString("chat_user_open_from", "UserProfile")
    }
}
