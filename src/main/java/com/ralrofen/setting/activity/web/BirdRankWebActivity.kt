/*
 * Shows a ranking web page in a WebView, set up from intent extras that are read once in initView.
 * initView wires the back and share buttons and installs the web and chrome clients, which switch
 * the loading view to content and open a profile. It then picks what to load: with need_login and
 * a site cookie it loads web_url plus FROM_SITE, and with need_login but no cookie it loads the
 * site's loading page keyed by identify_key. onDestroy tears the WebView down, and getResources
 * pins the font scale for every resource lookup.
 */
package com.ralrofen.setting.activity.web

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.content.res.Resources
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * BirdWebActivity.goRankList navigates to this path and supplies every extra that initView reads
 * except web_show_bird_tips.
 */
@Route(path = "/setting/bird_rank_page")
class BirdRankWebActivity: BaseActivity() {

    private var title: String? = ""
    private var remoteUrl = ""
    private var needLogin = false
    private var showBirdTips = false
    private var isFinish = false

    override fun getLayoutId(): Int {
        return R.layout.activity_bird_rank_list_webview
    }

    private val webView: WebView by bind(R.id.webview)
    private val dataLoading: DataLoadingView by bind(R.id.loadingView)
    private val tvTitle: TextView by bind(R.id.tv_title)
    private val ivBack: ImageView by bind(R.id.iv_back)
    private val ivShare: ImageView by bind(R.id.iv_share)

    companion object {
        // Joined to remoteUrl with a literal "?", so the URL is only well formed when web_url
        // carries no query of its own.
        const val FROM_SITE = "from=android&isMobile=1&type=2"
    }

    override fun initView() {
        title = intent.getStringExtra("web_title")
        // A missing extra does not leave this empty: calling toString on a null String? gives the
        // text "null", which would then be loaded as the URL.
        remoteUrl = intent.getStringExtra("web_url").toString()
        needLogin = intent.getBooleanExtra("need_login", false)
        showBirdTips = intent.getBooleanExtra("web_show_bird_tips", false)
        isFinish = intent.getBooleanExtra("is_finish", false)
        // As with remoteUrl, a missing identify_key becomes the text "null" in the loading-page
        // URL.
        val identifyKey = intent.getStringExtra("identify_key").toString()

        // A null title leaves the title view as the layout set it, while an empty string still
        // makes it visible with no text.
        title?.let {
            tvTitle.text = it
            tvTitle.visible()
        }
        ivBack.click {
            finish()
        }

        ivShare.click {
            goToShare("https://www.game-site.example/clumsyBird")
        }
        dataLoading.showLoading()

        // The first lambda hides the loading indicator. The trailing lambda's argument is handed
        // to goProfile as a user id.
        webView.webViewClient = CustomWebClient(this, remoteUrl, {
            dataLoading.showContentView()
        }, FROM_SITE) {
            goProfile(userId = it, pageFrom = "app_center_review")
        }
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
        // Cached copies are served whenever they exist, even if stale, so the network is used only
        // on a cache miss.
        webSetting.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSetting.allowFileAccess = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.loadsImagesAutomatically = true
        webSetting.defaultTextEncodingName = "utf-8"
        // Without a site cookie the page is opened through the login loading page
        if (needLogin) {
            // Both a cookie-less store and a store without a cookie for the site root lead to the
            // same loading page, so only a non-empty site cookie loads the target directly.
            if (CookieManager.getInstance().hasCookies()) {
                val cookie = CookieManager.getInstance().getCookie("https://www.game-site.example/")
                if (!cookie.isNullOrEmpty()) {
                    webView.loadUrl("$remoteUrl?$FROM_SITE")
                } else {
                    webView.loadUrl("https://www.game-site.example/loading?key=$identifyKey")
                }
            } else {
                webView.loadUrl("https://www.game-site.example/loading?key=$identifyKey")
            }
        } else {
            webView.loadUrl(remoteUrl)
        }
        // When is_finish is set, BACK closes the activity instead of navigating back in the
        // WebView. Returning false otherwise leaves the key to default handling.
        webView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isFinish) {
                    finish()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    override fun onDestroy() {
        // After destroy the WebView must not be touched again, so every other cleanup step comes
        // before it.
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

    /**
     * Forcing fontScale to 1.0 on each call keeps the system font-size setting from resizing this
     * screen's text. The shared configuration is changed in place.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val config = resources.configuration
        config.fontScale = 1.0f
        resources.updateConfiguration(config, resources.displayMetrics)
        return resources
    }

    /**
     * Sends the link as plain text through an implicit ACTION_SEND intent, so the system picks the
     * receiving app.
     */
    private fun goToShare(p: String) {
        val mShareIntent = Intent()
        mShareIntent.action = Intent.ACTION_SEND
        mShareIntent.putExtra(Intent.EXTRA_TEXT, p)
        mShareIntent.type = "text/plain"
        startActivity(mShareIntent)
    }
}
