/*
 * Shows a web page in a WebView configured from intent extras: initView reads the extras, installs
 * CustomWebClient and CustomChromeWebClient, applies settings and then picks the first URL. When
 * login is needed and no cookie exists for the site, it first opens the site's loading page keyed
 * by the stored user id, and CustomWebClient relays that page to remoteUrl. The content view and
 * the tip text appear only once a non-loading page finishes. onDestroy tears the WebView down, and
 * getResources pins the font scale.
 */
package com.ralrofen.setting.activity.web

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Configuration
import android.content.res.Resources
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

@Route(path = "/setting/web_page")
class WebActivity : BaseActivity() {

    private val webView by bind<WebView>(this, R.id.webview)
    private val dataLoading by bind<DataLoadingView>(this,
                                                     R.id.loadingView)
    private val birdTipsTv by bind<TextView>(this, R.id.birdTips)

    private var title: String? = ""
    private var remoteUrl = ""
    private var isFinish = false
    private var needLogin = false
    private var showBirdTips = false

    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }

    override fun initView() {
        title = intent.getStringExtra("web_title")
        // toString turns a missing extra into the text "null" instead of throwing.
        this.remoteUrl = intent.getStringExtra("web_url").toString()
        this.needLogin = intent.getBooleanExtra("need_login", false)
        this.showBirdTips = intent.getBooleanExtra("web_show_bird_tips", false)
        this.isFinish = intent.getBooleanExtra("is_finish", false)
        // The toolbar title and back button are set only when the web_title extra is present.
        title?.let {
            toolbar.apply {
                center(it)
                left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            }
        }

        // The loading view stays until CustomWebClient reports a finished page other than the
        // loading page.
        dataLoading.showLoading()
        webView.webViewClient = CustomWebClient(this, remoteUrl, {
            dataLoading.showContentView()
            if (showBirdTips) {
                birdTipsTv.visible()
            } else {
                birdTipsTv.gone()
            }
        })
        webView.webChromeClient = CustomChromeWebClient()

        webView.settings.apply {
            //开启 DOM storage API 功能
            domStorageEnabled = true
            javaScriptEnabled = true
            javaScriptEnabled = true

            // 将图片调整到合适webView的大小
            setUseWideViewPort(true)
            // 将图片调整到合适webView的大小
            setLoadWithOverviewMode(true)
            // 支持缩放
            setSupportZoom(true)
            // 设置内置的缩放控件。若为false，则该WebView不可缩放
            setBuiltInZoomControls(true)
            // 隐藏原生的缩放控件
            setDisplayZoomControls(false)
            //缓存
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // 设置和资源接口
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            //支持自动加载图片
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"
        }

        val userId = SharedPreferenceUtil.get("key_identify_key_(user_id)", "")
        // There are three cases. Without login, remoteUrl loads as given. With login and a cookie
        // for the site, remoteUrl loads with the from query added. Otherwise the loading page is
        // opened first.
        if (needLogin) {
            when {
                CookieManager.getInstance().hasCookies() -> {
                    if (CookieManager.getInstance().getCookie("https://www.app.example/").isNullOrEmpty()) {
                        webView.loadUrl("https://www.app.example/loading?key=$userId")
                    } else {
                        webView.loadUrl("$remoteUrl?$FROM_SITE")
                    }
                }
                else -> {
                    webView.loadUrl("https://www.app.example/loading?key=$userId")
                }
            }
        } else {
            webView.loadUrl(remoteUrl)
        }
        //监听返回键
        webView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK && isFinish) {
                finish()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        birdTipsTv.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.app_center_bird_play_tips1), true) {
                config(color(com.ralrofen.common.R.color.white), false, true)
            }
            addText(string(com.ralrofen.common.R.string.app_center_bird_play_tips), true) {
                config(color(com.ralrofen.common.R.color.white), false, false,
                       com.ralrofen.libs.R.font.mm_hind_medium)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.apply {
            //停止加载
            stopLoading()
            // Scripts and DOM storage are turned off and history is cleared before destroy, which
            // has to come last because the WebView cannot be used after it.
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
        val configuration = resources.configuration
        // Every call forces a font scale of 1 into the configuration, so the system font-size
        // setting does not resize this screen's text.
        configuration.fontScale = 1f//1 设置正常字体大小的倍数
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    companion object {
        /**
         * Query text appended to remoteUrl after login, and the default fromSite of
         * CustomWebClient.
         */
        const val FROM_SITE = "from=android"
    }
}
