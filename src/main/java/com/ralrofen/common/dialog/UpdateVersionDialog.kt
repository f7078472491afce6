/*
 * Inflates dialog_update_version in init and wires two of its views. "Later" only dismisses. "Now"
 * dismisses, then tries the store app through a market: URI, and falls back to the web store page
 * when no app handles that scheme.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click

/** Offers to open the app's store page for a newer version. */
class UpdateVersionDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_update_version)
        // setLayout follows setContentView so the window spans the full screen width instead of
        // the default dialog width.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.tvUpdateLater).click { dismiss() }
        findViewById<View>(R.id.tvUpdateNow).click {
            dismiss()
            // When no installed app handles market: links, startActivity throws
            // ActivityNotFoundException, which sends control to the https fallback below.
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(market)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
