/*
 * Custom view shown in a chat that has no messages yet, presenting the other user's avatar, name,
 * and an age-and-gender line. The layout is inflated in init, and setUserEntity fills the three
 * bound views.
 */
package com.ralrofen.message

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper

/**
 * 聊天页面无消息时展示的用户信息
 */
class ChatNoMessageUserTipsView @JvmOverloads constructor(
    private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(mContext, attrs, defStyleAttr) {

    private val avatar by bind<ImageView>(R.id.nc_user_avatar)

    private val name by bind<TextView>(R.id.nc_user_name)

    private val age by bind<TextView>(R.id.nc_user_age)

    init {
        initView()
    }

    private fun initView() {
        UIHelper.inflate(context, R.layout.layout_message_no_chat_user_info, this)
    }


    fun setUserEntity(
        userAvatar: String,
        userName: String,
        userAge: Int,
        userGender: Int
    ) {
        // The numeric gender key is turned into display text through TypeConfig's gender table.
        val theGender = TypeConfig.instance.typeGender.getValueByKey(userGender, true);

        avatar.load(userAvatar, "option_circle")

        name.text = userName
        // Joins the age, the dot separator string, a space and the gender text. For age 25 the
        // line reads "25", then the dot, then a space and the gender label.
        age.text = userAge.toString() + com.ralrofen.common.R.string.dot.string() + " $theGender"
    }
}
