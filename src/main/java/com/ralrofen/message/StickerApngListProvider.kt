/*
 * Supplies the fixed sticker list as a function object. Each entry pairs an id, a second field
 * that is 0 in every entry, a bracketed label and an image path under emoji/. There are thirty
 * entries. Ids 25 to 30 come first and are followed by ids 1 to 24, so list position does not
 * match id. The label [GRIN] is used twice, for id 5 and id 11, with different images, so a label
 * alone does not pick out a single entry.
 */
package com.ralrofen.message

import com.ralrofen.message.entity.StickerIconInfo

object StickerApngListProvider : () -> ArrayList<StickerIconInfo> {

    /**
     * arrayListOf builds a new list on each call, so a caller can change its copy without
     * affecting other callers.
     */
    override fun invoke(): ArrayList<StickerIconInfo> = arrayListOf(
        StickerIconInfo(25, 0, "[CLINKING GLASSES]", "emoji/clinking_glasses.png"),
        StickerIconInfo(26, 0, "[BOMB]", "emoji/bomb.png"),
        StickerIconInfo(27, 0, "[BIRTHDAY CAKE]", "emoji/birthday_cake.png"),
        StickerIconInfo(28, 0, "[HEART WITH ARROW]", "emoji/heart_with_arrow.png"),
        StickerIconInfo(29, 0, "[HOT BEVERAGE]", "emoji/hot_beverage.png"),
        StickerIconInfo(30, 0, "[PARTY POPPER]", "emoji/party_popper.png"),
        StickerIconInfo(1, 0, "[HEARTS]", "emoji/huaxin.png"),
        StickerIconInfo(2, 0, "[LOL]", "emoji/xiaoku.png"),
        StickerIconInfo(3, 0, "[SILLY]", "emoji/tongue.png"),
        StickerIconInfo(4, 0, "[KISS]", "emoji/kiss.png"),
        StickerIconInfo(5, 0, "[GRIN]", "emoji/happy.png"),
        StickerIconInfo(6, 0, "[YAY]", "emoji/wave.png"),
        StickerIconInfo(7, 0, "[ANGEL]", "emoji/guanghuan.png"),
        StickerIconInfo(8, 0, "[GIGGLE]", "emoji/smile.png"),
        StickerIconInfo(9, 0, "[THINK]", "emoji/thinking.png"),
        StickerIconInfo(10, 0, "[MAD]", "emoji/mad.png"),
        StickerIconInfo(11, 0, "[GRIN]", "emoji/grin.png"),
        StickerIconInfo(12, 0, "[CONFUSED]", "emoji/confused.png"),
        StickerIconInfo(13, 0, "[SCARY]", "emoji/scary.png"),
        StickerIconInfo(14, 0, "[CRAZY]", "emoji/crazy.png"),
        StickerIconInfo(15, 0, "[AWWW]", "emoji/awww.png"),
        StickerIconInfo(16, 0, "[WHOA]", "emoji/whoa.png"),
        StickerIconInfo(17, 0, "[SLEEPY]", "emoji/sleepy.png"),
        StickerIconInfo(18, 0, "[CURIOUS]", "emoji/curious.png"),
        StickerIconInfo(19, 0, "[VOMITING]", "emoji/vomiting.png"),
        StickerIconInfo(20, 0, "[LOUDLY CRYING]", "emoji/loudly_crying.png"),
        StickerIconInfo(21, 0, "[YAWNING]", "emoji/yawning.png"),
        StickerIconInfo(22, 0, "[GRINNING CAT]", "emoji/grinning_cat.png"),
        StickerIconInfo(23, 0, "[THUMBS UP]", "emoji/thumbs_up.png"),
        StickerIconInfo(24, 0, "[VICTORY HAND]", "emoji/victory_hand.png")
    )
}
