package com.ralrofen.setting.activity.web

import android.webkit.WebChromeClient

/** The web pages' chrome client: the system's handling of dialogs, progress and titles. */
class CustomChromeWebClient : WebChromeClient()
