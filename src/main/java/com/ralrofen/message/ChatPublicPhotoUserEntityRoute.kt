/*
 * Acts as a navigation callback that fills an ARouter postcard with the photo index, the user
 * serialized as JSON, and a flag that allows commenting.
 */
package com.ralrofen.message

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.utils.json.JsonUtil

class ChatPublicPhotoUserEntityRoute(private val position: Int, private val userEntity: UserEntity) :
    (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withInt("index", position)
        postcard.withString("user_entity", JsonUtil.toJson(userEntity))
        postcard.withBoolean("IS_CAN_COMMENT", true)
    }
}
