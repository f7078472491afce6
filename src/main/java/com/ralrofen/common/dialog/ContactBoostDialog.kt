package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Explains boost (the profile shown first for a while) and how many boosts are left. The boost
 * button closes the dialog and runs [onBoost]: the caller starts the boost or opens the upgrade page.
 */
class ContactBoostDialog(
    context: Context,
    private val onBoost: () -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvContent by bind<TextView>(R.id.tv_boost_content)
    private val btBoost by bind<Button>(R.id.bt_boost)
    private val btLater by bind<TextView>(R.id.bt_boost_later)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contact_boost)
        window?.apply {
            attributes = attributes.apply { width = WindowManager.LayoutParams.MATCH_PARENT }
        }
        val gold = UserManager.getInstance().user?.isGold == true
        val left = BoostManager.getInstance().boostLiveData.value?.boostsRemainCount ?: 0
        // Premium members see their boosts left; others are told boost comes with premium.
        tvContent.text = if (gold) {
            context.resources.getQuantityString(R.plurals.cont2_boosts_left, left, left)
        } else {
            context.getString(R.string.cont2_boost_premium_only)
        }
        btBoost.setText(if (gold) R.string.cont2_boost_now else R.string.upgrade_upper)
        btBoost.click {
            dismiss()
            onBoost()
        }
        btLater.click { dismiss() }
    }
}
