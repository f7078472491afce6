package com.ralrofen.common.manager

import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade

/*
 * Tap actions of the app center tiles that AppCenterManager.appCenterActions names by variable
 * (key = the tile's jumpType). Tiles shown inside the app center tab switch its sub page; the
 * others open their screen.
 */

/** Opens the main tab on the app center with [subPage] shown. */
private fun showAppCenterPage(subPage: String) {
    go("/main/mainTab")
    PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
    PageManger.instance.subPage.value = subPage
}

/** 8: member luxuries (luxury moments), members only. */
internal val appCenterAction1: () -> Unit = {
    if (UserManager.instance.getUser()?.isGold == true) showAppCenterPage("/moment/luxury")
    else goUpgrade(openFrom = "APP_CENTER_LUXURY")
}

/** 24: upscale wedding. */
internal val appCenterAction2: () -> Unit = { go("/tabAppCenter/unscaleWedding") }

/** 15: the 2048 web game. */
internal val appCenterAction3: () -> Unit = { go("/setting/web_page", param = Game2048WebArgs) }

/** 6: the chat hall. */
internal val appCenterAction6: () -> Unit = {
    go("/main/mainTab")
    PageManger.instance.mainPage.value = "/message/messageTab"
    PageManger.instance.subPage.value = "/message/chat_room_common"
}

/** 3: help center. */
internal val appCenterAction8: () -> Unit = { go("/tabAppCenter/help_center") }

/** 12: business career list. */
internal val appCenterAction9: () -> Unit = { go("/tabAppCenter/business_career") }

/** 13: keep body shape. */
internal val appCenterAction10: () -> Unit = { go("/tabAppCenter/keep_body_shape") }

/** 5: Privacy SafeGuarder. */
internal val appCenterAction11: () -> Unit = { go("/setting/privacy_safe_guarder") }

/** 21: blogs, inside the app center tab. */
internal val appCenterAction12: () -> Unit = { showAppCenterPage("/blog/list") }

/** 23: topic chat rooms. */
internal val appCenterAction14: () -> Unit = {
    go("/main/mainTab")
    PageManger.instance.mainPage.value = "/message/messageTab"
    PageManger.instance.subPage.value = "/common/chat_topic_room_list"
}

/** 20: STD Q&A. */
internal val appCenterAction16: () -> Unit = { go("/tabAppCenter/std") }

/** 25: first-date ideas. */
internal val appCenterAction17: () -> Unit = { go("/tabAppCenter/first_date_idea") }

/** 31: drift bottle. */
internal val appCenterAction19: () -> Unit = { go("/tabAppCenter/draftBottle") }

/** 27: dating advice. */
internal val appCenterAction22: () -> Unit = { go("/setting/advice") }

/** 28: dating gallery. */
internal val appCenterAction23: () -> Unit = { go("/tabAppCenter/dating_gallery") }

/** 36: discreet app icon. */
internal val appCenterAction24: () -> Unit = { go("/tabAppCenter/discreet_icons") }
