/*
 * Binds a built-in animated background cell: the base bind sets picture, check mark and title,
 * then the Lottie view over it plays the asset at lottieJsonPath.
 */
package com.ralrofen.message.adapter.theme

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.activity.TYPE_LOTTIE

/** A built-in animated background, played from its Lottie file under assets. */
class ChatThemeOriginalLottieProvider(backgroundAttachId: String, private val isSelect: Boolean = false) : ChatThemeItemProvider(backgroundAttachId) {
    override val itemViewType: Int = TYPE_LOTTIE

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        // The title shows only on the entrance, not in the picker.
        bind(helper, item, if (isSelect) null else context.getString(R.string.chat_theme_original))
        helper.getView<LottieAnimationView>(R.id.lav_chat_theme).apply {
            // Set on each bind because rows are recycled; an empty path hides the view.
            visible(item.lottieJsonPath.isNotEmpty())
            // An empty listener keeps a file that fails to load from reaching Lottie's default
            // listener, which throws.
            setFailureListener { }
            if (item.lottieJsonPath.isNotEmpty()) {
                // The path is an asset file name.
                setAnimation(item.lottieJsonPath)
                playAnimation()
            }
        }
    }
}
