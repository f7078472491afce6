package com.ralrofen.setting.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.ralrofen.common.dialog.UpdateVersionDialog
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.setting.R
import com.ralrofen.setting.activity.OtherPlatformsActivity
import java.util.Calendar

class AboutFragment: BaseSettingFragment() {
    private val agreement: RightArrowItem by bind(R.id.agreement)
    private val policy: RightArrowItem by bind(R.id.policy)
    private val versionUpdate: RightArrowItem by bind(R.id.version_update)
    private val otherPlatforms: RightArrowItem by bind(R.id.otherPlatforms)
    private val noticeCollection: RightArrowItem by bind(R.id.noticeCollection)
    private val llNotShareInformation: LinearLayout by bind(R.id.llNotShareInformation)
    private val version: TextView by bind(R.id.version)
    private val copyRight: TextView by bind(R.id.copyRight)
    private val blankView: View by bind(R.id.blankView)

    override fun getTitle(): String = string(com.ralrofen.common.R.string.setting_title_about)

    override fun getLayoutResId(): Int = R.layout.frg_setting_about

    override fun initView(root: View) {
        agreement.click {
            // Each legal page URL is the fixed site prefix plus a path taken from a string
            // resource, so the path can differ per locale while the host stays the same.
            requireContext().jumpPhoneBrowser("https://www.app.example/${string(com.ralrofen.common.R.string.serviceAgreement_url)}", string(com.ralrofen.common.R.string.label_service_agreement))
        }

        policy.click {
            requireContext().jumpPhoneBrowser("https://www.app.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}", string(com.ralrofen.common.R.string.label_privacy_policy))
        }
        versionUpdate.click {
            googleUpdate()
        }
        otherPlatforms.click {
            // activity is null once the fragment is detached, so the tap then does nothing instead
            // of throwing.
            activity?.let {
                startActivity(Intent(it, OtherPlatformsActivity::class.java))
            }
        }
        noticeCollection.click {
            requireContext().jumpPhoneBrowser("https://www.app.example/noteOfCollection", string(com.ralrofen.common.R.string.setting_title_notice_collection))
        }
        llNotShareInformation.click {
            requireContext().jumpPhoneBrowser("https://www.app.example/noSellOrShare", string(com.ralrofen.common.R.string.setting_title_not_share_information))
        }

        val strVersion = getString(com.ralrofen.common.R.string.setting_about_version, AppUtil.getVersionName())
        // When Host.API_URL contains this substring, the label gets a test-service suffix, so
        // builds pointing at that server can be told apart on screen.
        version.text = if (Host.API_URL.contains("masonvips")) {
            "$strVersion--(test service)"
        } else {
            strVersion
        }
        // The end year is read from the device calendar each time the view is built, so it follows
        // the current year without a rebuild.
        copyRight.text = string(com.ralrofen.common.R.string.setting_about_copyRight, string(com.ralrofen.common.R.string.setting_about_copyRight_since), Calendar.getInstance().get(Calendar.YEAR).toString())

        // An empty listener still makes the view clickable, so taps on it are consumed and do not
        // reach whatever lies beneath.
        blankView.setOnClickListener { }
    }

    /**
     * This screen has no done action; the bar click is a no-op and its label is empty.
     */
    override fun clickBarDone() = Unit

    override fun getDone(): String = ""

    private fun goToAppStore() {
        // The flag defaults to 0 when unset, so without a stored value of 1 the dialog is shown
        // rather than the store.
        if ((SharedPreferenceUtil.get("key_need_update_app", 0) as Number).toInt() == 1) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=${context?.packageName}")
            // Restricting the intent to the Play Store package makes the market link open there
            // and not in another app that handles market URIs.
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } else {
            UpdateVersionDialog(requireContext()).show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The launcher is registered in onAttach because the Activity Result API requires
        // registration before the fragment reaches the started state.
        registerForActivityResult = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            result.resultCode
        }
    }

    private fun googleUpdate() {
        // A new manager is created on each tap; the lookup result arrives later on the listeners
        // below, not from this call.
        val updateManager = AppUpdateManagerFactory.create(requireContext())
        val appUpdateInfoTask: Task<AppUpdateInfo> = updateManager.appUpdateInfo
        // Only an available update that allows the IMMEDIATE type opens the Play Store listing
        // directly. Every other outcome, including a failed lookup, falls through to goToAppStore,
        // so a tap always leads somewhere, unless the screen has been left by then.
        appUpdateInfoTask.addOnSuccessListener { result ->
            if (!isAdded) return@addOnSuccessListener
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${context?.packageName}")
                intent.setPackage("com.android.vending")
                startActivity(intent)
            } else {
                goToAppStore()
            }
        }
        appUpdateInfoTask.addOnFailureListener {
            // The isAdded check matters because goToAppStore calls requireContext, which throws
            // once the fragment is detached.
            if (isAdded) goToAppStore()
        }
    }

    var registerForActivityResult: ActivityResultLauncher<IntentSenderRequest>? = null
}
