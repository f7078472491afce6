/*
 * Finds web links in text and makes each match a clickable span that opens an in-app blog web page
 * through the router. Matching runs on a string copy of the spannable. The spans are set on the
 * same SpannableString object that is passed in and returned. When a clicked link contains a
 * configured host string, ignoring case, a userId query parameter is added before the URL is
 * routed.
 */
package com.ralrofen.blog.service

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.string
import java.util.regex.Pattern

class WebInterceptLinkUtils {
    companion object {
        fun makeSpanText(
            mContext: Context,
            userId: String?,
            spannableString: SpannableString
        ): SpannableString {
            // 正则匹配链接（ftp/http/https 及常见域名）
            val pattern = Pattern.compile("\\b((ftp|https?)://[-\\w]+(\\.\\w[-\\w]*)+|(?i:[a-z0-9](?:[-a-z0-9]*[a-z0-9])?\\.)+(?-i:com\\b|edu\\b|biz\\b|gov\\b|in(?:t|fo)\\b|mil\\b|net\\b|org\\b))(:\\d+)?(/[^.!,?;\"'<>()\\[\\]{}\\s\\x7F-\\xFF]*(?:[.!,?]+[^.!,?;\"'<>()\\[\\]{}\\s\\x7F-\\xFF]+)*)?")
            val matcher = pattern.matcher(spannableString.toString())
            while (matcher.find()) {
                val finalUrl: String? = matcher.group()
                if (finalUrl != null) {
                    spannableString.setSpan(Clickable(mContext) {
                        // Copying into a local var makes each click start again from the matched
                        // text, so repeated clicks do not stack userId parameters.
                        var finalUrl = finalUrl
                        if (finalUrl.contains(string(R.string.web_view_host_url_need_add_user_id), true)) {
                            val middleStr =
                                if (finalUrl.contains("?")) "&userId=" + userId else "?userId=" + userId
                            finalUrl += middleStr
                        }
                        go("/blog/web_page_4_blog", mContext) {
                            withString("web_title", "Details")
                            withString("web_url", finalUrl)
                        }
                    }, matcher.start(), matcher.start() +
                            finalUrl.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return spannableString
        }

    }

}
