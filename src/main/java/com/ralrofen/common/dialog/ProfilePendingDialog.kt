/*
 * Pending-profile popup with two actions: the close icon only dismisses, and the upgrade button
 * starts the upgrade flow tagged with this popup as its source, then dismisses.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class ProfilePendingDialog(context: Context): Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose: ImageView by bind(R.id.iv_close)
    private val btnUpgrade: Button by bind(R.id.btn_upgrade)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the bound views are touched, since they are looked up in
        // it.
        setContentView(R.layout.dialog_profile_pending)
        ivClose.click {
            dismiss()
        }
        btnUpgrade.click {
            goUpgrade(openFrom = "Pending_to_Upgrade_Popup")
            dismiss()
        }
    }

}
