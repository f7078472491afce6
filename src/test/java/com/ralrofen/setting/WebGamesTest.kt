package com.ralrofen.setting

import android.webkit.WebView
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.Host
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.web.BirdRankWebActivity
import com.ralrofen.setting.activity.web.BirdWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Web games: the app center's bird game opens its page through the game site's sign-in
 * page; its rank list asks the server for the user's key, keeps it and opens the rank page with it.
 * (Robolectric's WebView loads no page: the test reads which address the screen loads.)
 */
class WebGamesTest : AppTest() {

    @Test
    fun birdGameAndItsRankList() {
        signIn("1002")
        Robolectric.buildActivity(Host::class.java).setup()
        AppCenterManager.appCenterActions.getValue(47).invoke()
        stage.idleFor(500)
        val game = stage.current as BirdWebActivity
        val gameUrl = shadowOf(game.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertTrue(gameUrl, gameUrl.startsWith("https://www.game-site.example/loading?key="))

        stage.click("rank_list")
        stage.idleFor(1500)
        val key = store.users["1002"]!!["identifyKey"] as String
        assertEquals(key, SharedPreferenceUtil.get<String>("key_identify_key_(user_id)", ""))
        val rank = stage.current as BirdRankWebActivity
        assertEquals("https://www.game-site.example/loading?key=$key", shadowOf(rank.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
