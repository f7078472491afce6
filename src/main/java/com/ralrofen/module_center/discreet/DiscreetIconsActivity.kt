/*
 * Lets the user choose which launcher icon alias the app shows, and switches it through
 * PackageManager component states. On start, each alias in the adapter's data is checked. Any
 * alias found enabled becomes the adapter default and its id is saved to shared preferences under
 * DiscreetIcon, and then the list is built. Tapping an icon logs analytics events. If the icon is
 * not already the stored one, a confirm dialog appears, and on yes the old alias is disabled and
 * the new one enabled. Id 0 maps to the alias package plus ".DiscreetDefault". Any other id maps
 * to the package plus ".DiscreetIcon" and the id.
 */
package com.ralrofen.module_center.discreet

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog

@Route(path = "/tabAppCenter/discreet_icons")
class DiscreetIconsActivity : BaseActivity() {
    private val rvIcons: RecyclerView by bind(com.ralrofen.module_center.R.id.rv_icons)
    private val iconsAdapter = DiscreetIconsAdapter()
    private val sp by lazy { SharedPreferenceUtil.instance() }

    override fun getLayoutId(): Int = com.ralrofen.module_center.R.layout.activity_discreet_icons

    override fun initView() {
        toolbar.left(R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.setting_title_discreet_app_icons))
        // The check runs synchronously before initAdapter, so the default read from preferences
        // already reflects the alias that is really enabled.
        checkLauncherIcon {
            initAdapter()
        }
    }


    private fun initAdapter() {
        rvIcons.layoutManager = IconsLayoutManager(context = this)
        // When nothing has been stored, the value falls back to 0, which is the DiscreetDefault
        // alias.
        iconsAdapter.setDefault(sp[DISCREET_ICON_KEY, 0]!!.toInt())
        iconsAdapter.setItemClick { _, enum ->
            changeTipDialog(enum)
            if (UserManager.getInstance().user?.isGold() == true) {
                AnalysisHelper.logEvent("discreet_ps_icons_gold_clicks")
            } else {
                AnalysisHelper.logEvent("discreet_ps_icons_guest_clicks")
            }
            // The flag is set after the first tap, so the "users" events fire once per stored
            // preferences and the "clicks" events fire on every tap.
            if (!sp.get("item_discreet_icon_first_click", false)) {
                if (UserManager.getInstance().user?.isGold() == true) {
                    AnalysisHelper.logEvent("discreet_ps_icons_gold_users")
                } else {
                    AnalysisHelper.logEvent("discreet_ps_icons_guest_users")
                }
                sp.put("item_discreet_icon_first_click", true)
            }
        }
        rvIcons.adapter = iconsAdapter
    }

    private fun changeTipDialog(id: Int) {
        // Tapping the current icon does nothing. The analytics events above still fire.
        if (sp[DISCREET_ICON_KEY, 0]!!.toInt() == id)
            return
        // The preference and the adapter change only when the right button is pressed. Cancel
        // leaves both untouched.
        CustomAlertDialog(
            context = this,
            content = string(R.string.label_change_icon_tip),
            leftText = string(R.string.label_cancel),
            rightText = string(R.string.label_yes),
            rightAction = {
                changeLauncherIcon(id)
                iconsAdapter.setDefault(id)
            }
        ).show()
    }

    private fun checkLauncherIcon(success: () -> Unit) {
        val pkgName = packageName
        // Only an explicit ENABLED state counts, so an alias still in its manifest default state
        // is not detected. If several are enabled, the last one in the data wins.
        iconsAdapter.getData().forEach {
            val pkgAliasName = getPkgAlias(pkgName, it.iconId)
            val componentName = ComponentName(this, pkgAliasName)
            val pkgManager: PackageManager = packageManager
            val componentState =
                pkgManager.getComponentEnabledSetting(componentName) // 获取 app 当前 icon 的状态
            if (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                iconsAdapter.setDefault(it.iconId)
                sp.put(DISCREET_ICON_KEY, it.iconId)
            }
        }
        success.invoke()
    }

    private fun changeLauncherIcon(id: Int) {
        val pkgName = packageName
        // The old id must be read before the put below overwrites it, or the old alias could not
        // be disabled.
        val enIcon = sp[DISCREET_ICON_KEY, 0]!!.toInt()
        val oldAliasName = getPkgAlias(pkgName, enIcon)
        val newAliasName = getPkgAlias(pkgName, id)
        sp.put(DISCREET_ICON_KEY, id)
        // The old alias is disabled before the new one is enabled. DONT_KILL_APP keeps the running
        // process alive during the switch.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, oldAliasName),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        ) // 禁用当前 icon
        packageManager.setComponentEnabledSetting(
            ComponentName(this, newAliasName),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        ) //启用新 icon
    }

    // === 工具方法 ===

    private fun getPkgAlias(pkgName: String, key: Int): String {
        Flog.e("==getPkgAlias====$key")
        val stringBuilder = StringBuilder()
        stringBuilder.append(pkgName).append(".")
        // Example: package "a.b" and key 3 give "a.b.DiscreetIcon3", while key 0 gives
        // "a.b.DiscreetDefault".
        if (key == 0) {
            stringBuilder.append(DEFAULT_ALIAS_NAME)
        } else {
            stringBuilder.append(DISCREET_ICON_KEY).append(key)
        }
        return stringBuilder.toString()
    }

    companion object {
        /**
         * The same constant is used both as the preference key and as the alias name prefix.
         */
        private const val DISCREET_ICON_KEY = "DiscreetIcon"
        private const val DEFAULT_ALIAS_NAME = "DiscreetDefault"
    }
}
