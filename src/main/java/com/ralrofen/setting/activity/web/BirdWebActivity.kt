/*
 * Hosts the game page in a WebView with a tips banner, a share button and a button that opens the
 * ranking page. initView loads the page in the same way as BirdRankWebActivity, except that the
 * identify key comes from SharedPreferences, not from an extra. Pressing the rank button clears
 * all WebView cookies, requests a fresh identify key, stores it under the shared preference key
 * and passes it to goRankList. If that request fails, the last stored key is used instead. Because
 * cookies are cleared first, the rank page's need_login check will tend to route through the
 * loading page.
 */
package com.ralrofen.setting.activity.web

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.content.res.Resources
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * The route goes with the extras web_title, web_url, need_login and web_show_bird_tips.
 */
@Route(path = "/setting/bird_web_page")
class BirdWebActivity: BaseActivity() {

    private var title: String? = ""
    private var remoteUrl = ""
    private var needLogin = false
    private var showBirdTips = false

    override fun getLayoutId(): Int {
        return R.layout.activity_bird_webview
    }

    private val webView: WebView by bind(R.id.webview)
    private val dataLoading: DataLoadingView by bind(R.id.loadingView)
    private val birdTipsTv: TextView by bind(R.id.birdTips)
    private val shareGame: TextView by bind(R.id.share_game)
    private val rankList: TextView by bind(R.id.rank_list)

    companion object {
        // Shorter than BirdRankWebActivity's value of the same name, so the two pages announce
        // themselves differently to the site.
        const val FROM_SITE = "from=android"
    }

    override fun initView() {
        title = intent.getStringExtra("web_title")
        remoteUrl = intent.getStringExtra("web_url").toString()
        needLogin = intent.getBooleanExtra("need_login", false)
        showBirdTips = intent.getBooleanExtra("web_show_bird_tips", false)

        // The toolbar, inherited from BaseActivity, gets the title and the back icon only when
        // web_title is present. Without it there is no toolbar back button, and only the system
        // back key leaves.
        title?.let { t ->
            toolbar.center(t)
            toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
        }
        dataLoading.showLoading()

        // Besides hiding the loading view, this callback is the only place the tips banner is
        // shown or hidden. Until it runs, the banner keeps its layout visibility.
        webView.webViewClient = CustomWebClient(this, remoteUrl, {
            dataLoading.showContentView()
            if (showBirdTips) {
                birdTipsTv.visible()
            } else {
                birdTipsTv.gone()
            }
        })
        webView.webChromeClient = CustomChromeWebClient()

        val webSetting: WebSettings = webView.settings
        webSetting.domStorageEnabled = true
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptEnabled = true
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true
        webSetting.displayZoomControls = false
        webSetting.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSetting.allowFileAccess = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.loadsImagesAutomatically = true
        webSetting.defaultTextEncodingName = "utf-8"
        // Falls back to "" when no key was ever stored. getIdentifyKey overwrites this value on
        // each successful request.
        val userIdentifyKey = SharedPreferenceUtil.get<String>("key_identify_key_(user_id)", "")
        // Without a site cookie the page is opened through the login loading page
        if (needLogin) {
            if (CookieManager.getInstance().hasCookies()) {
                val cookie = CookieManager.getInstance().getCookie("https://www.game-site.example/")
                // Same decision as the rank page, written with the branches swapped: an empty or
                // missing site cookie sends the user to the loading page.
                if (cookie.isNullOrEmpty()) {
                    webView.loadUrl("https://www.game-site.example/loading?key=$userIdentifyKey")
                } else {
                    webView.loadUrl("$remoteUrl?$FROM_SITE")
                }
            } else {
                webView.loadUrl("https://www.game-site.example/loading?key=$userIdentifyKey")
            }
        } else {
            webView.loadUrl(remoteUrl)
        }
        // The banner is built from two string resources in the same colour, and the second segment
        // has its own font.
        birdTipsTv.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.app_center_bird_play_tips1), true, {
                this.config(color(this@BirdWebActivity, com.ralrofen.common.R.color.color_736e36), false, true)
            })
            addText(string(com.ralrofen.common.R.string.app_center_bird_play_tips), true, {
                this.config(color(this@BirdWebActivity, com.ralrofen.common.R.color.color_736e36), false, fontRes = com.ralrofen.libs.R.font.mm_hind_medium)
            })
        }

        shareGame.click {
            goToShare("https://www.game-site.example/clumsyBird")
        }

        // Starts the network round trip instead of navigating directly, so the rank page gets a
        // current key.
        rankList.click {
            getIdentifyKey()
        }
    }

    private fun goToShare(p: String) {
        val mShareIntent = Intent()
        mShareIntent.action = Intent.ACTION_SEND
        mShareIntent.putExtra(Intent.EXTRA_TEXT, p)
        mShareIntent.type = "text/plain"
        startActivity(mShareIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.run {
            stopLoading()
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            clearHistory()
            clearView()
            removeAllViews()
            destroy()
        }
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        val config = resources.configuration
        config.fontScale = 1.0f
        resources.updateConfiguration(config, resources.displayMetrics)
        return resources
    }

    private fun getIdentifyKey() {
        // Clears every cookie the WebView holds, including the site cookie, and ignores the
        // completion callback. The clearing may therefore still be in progress when the request
        // below starts.
        CookieManager.getInstance().removeAllCookies {}

        showLoading()
        // The request runs off the main thread and delivers to it. On success the response is read
        // as a map, for example a "key" value of "k1" is stored and then passed on. On failure the
        // previously stored key, or "" if none, is used. onComplete clears the loading indicator.
        ApiService.api.getIdentifyKey().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onFailedCallback = {
            goRankList(SharedPreferenceUtil.get("key_identify_key_(user_id)", ""))
        }, onSuccess = {
            SharedPreferenceUtil.put("key_identify_key_(user_id)", (it as Map<*, *>)["key"])
            goRankList((it as Map<*, *>)["key"])
        }, onComplete = {
            dismissLoading()
        }))
    }

    /**
     * is_finish makes BACK close the rank page, and need_login makes it check the site cookie
     * before loading the rank list. The key is cast to String before it is put in the intent.
     */
    private fun goRankList(identifyKey: Any?) {
        go("/setting/bird_rank_page") {
            withString("web_url", "https://www.game-site.example/game/clumsy-bird/rank/list")
            withString("web_title", string(com.ralrofen.common.R.string.app_center_bird_title))
            withBoolean("is_finish", true)
            withBoolean("need_login", true)
            withString("identify_key", identifyKey as String)
        }
    }
}
