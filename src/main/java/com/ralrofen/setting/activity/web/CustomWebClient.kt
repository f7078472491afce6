/*
 * Drives navigation for the activity's WebView: an HTTP auth challenge opens a dialog whose
 * buttons either proceed with the typed name and password or cancel the request, and every link is
 * filtered before the WebView may load it. When a page whose URL contains "/loading" finishes, the
 * client loads remoteUrl with the fromSite query instead of reporting completion. As a result, the
 * onPageFinished callback fires only for other pages.
 */
package com.ralrofen.setting.activity.web

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.ralrofen.common.R

class CustomWebClient(private val context: Context,
                      private val remoteUrl: String,
                      private val onPageFinished: () -> Unit,
                      private val fromSite: String = WebActivity.FROM_SITE,
                      private val goProfile: ((String) -> Unit)? = null) : WebViewClient() {

    override fun onReceivedHttpAuthRequest(view: WebView?,
                                           handler: HttpAuthHandler?,
                                           host: String?,
                                           realm: String?) {
        // setCancelable(false) keeps a back press or outside tap from closing the dialog, so one
        // of the two buttons has to answer the handler.
        val alertDialog = AlertDialog.Builder(context).apply {
            val layout = View.inflate(context, R.layout.dialog_http_auth, null)
            val nameEditText: EditText = layout.findViewById(R.id.et_name)
            val pwdEditText: EditText = layout.findViewById(R.id.et_pwd)
            setTitle("Auth")
            setView(layout)
            setCancelable(false)
            setPositiveButton("OK") { d, _ ->
                handler?.proceed(nameEditText.text.toString(),
                                 pwdEditText.text.toString())
                d.dismiss()
            }
            setNegativeButton("CANCEL") { d, _ ->
                handler?.cancel()
                d.dismiss()
            }
        }
        alertDialog.create().show()
    }

    /**
     * Returning true blocks the load. That happens for a null request, for any URL not starting
     * with "http", and for profile links when goProfile is set. For a link such as
     * ".../userProfile?userId=42" the callback gets "42", or an empty string when the parameter is
     * absent.
     */
    override fun shouldOverrideUrlLoading(view: WebView?,
                                          request: WebResourceRequest?): Boolean {
        request ?: return true
        val url = request.url.toString()
        if (!url.startsWith("http") && !url.startsWith("https")) return true
        if (goProfile != null && url.contains("userProfile?userId")) {
            val userId = Uri.parse(url).getQueryParameter("userId")
            goProfile.invoke(userId ?: "")
            return true
        } else {
            return false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        //loading 手动跳转
        if (url?.contains("/loading") == true) {
            view!!.loadUrl(remoteUrl + "?" + fromSite)
        } else {
            onPageFinished()
        }
    }
}
