/*
 * Fills an ARouter Postcard with the 2048 game's web URL, title and login-required flag.
 */
package com.ralrofen.common.manager

import com.alibaba.android.arouter.facade.Postcard

internal val Game2048WebArgs: (Postcard) -> Unit = {
    it.withString("web_url", "https://www.app-site.example/game/2048")
    it.withString("web_title", "2048 GAME")
    it.withBoolean("need_login", true)
}
