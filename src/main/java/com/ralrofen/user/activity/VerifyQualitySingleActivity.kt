/*
 * Shows four qualification verification items, each with a status, and opens a verification page
 * for the item the user taps. Statuses come from a JSON map in the launching intent, keyed by item
 * type, and later from QualitySingleEvent posts. Both paths change matching adapter items in place
 * and then refresh the list. initView builds the adapter before loading statuses, because the
 * status lookup searches adapter data. A note with two tappable links and a preview dialog
 * complete the screen.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.event.QualitySingleEvent
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.clickable
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.QualitySingleAdapter
import com.ralrofen.user.dialog.QualitySinglePreviewDialog

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/verifyQualitySingle")
class VerifyQualitySingleActivity : BaseActivity() {

    private val loadingView: DataLoadingView by bind(R.id.loading_view)
    private val rvQualitySingle: RecyclerView by bind(R.id.rv_quality_single)
    private val tvNote: TextView by bind(R.id.tv_note)
    private val tvPreviewTip: TextView by bind(R.id.tvPreviewTip)
    private val tvClickToView: TextView by bind(R.id.tvClickToView)


    /**
     * Status codes compared against the status values read from the intent map and from events: -1
     * nothing submitted, 0 pending, 1 success, 2 refused.
     */
    companion object {
        const val VERIFY_STATUS_NOTHING = -1
        const val VERIFY_STATUS_PENDING = 0
        const val VERIFY_STATUS_SUCCESS = 1
        const val VERIFY_STATUS_REFUSED = 2
    }

    /**
     * Assigned in initView; initVerificationsStatus and onQualitySingleEvent both read its data
     * list.
     */
    private lateinit var qualitySingleAdapter: QualitySingleAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_verify_quality_single
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_quality_single))
        // The list is seeded with every item at VERIFY_STATUS_NOTHING; a tap passes the item's
        // type to navigateToVerifyPage.
        qualitySingleAdapter = QualitySingleAdapter { type ->
            navigateToVerifyPage(type)
        }.apply { setList(createListData()) }
        with(rvQualitySingle) {
            addLinearItemDecoration(marginStart = 20.dp2Px())
            layoutManager = LinearLayoutManager(this@VerifyQualitySingleActivity)
            adapter = qualitySingleAdapter
        }
        loadingView.showLoading()
        // A retry reruns status loading, which reads the same intent extra again.
        loadingView.setErrorClickListener {
            initVerificationsStatus()
        }
        initNoteContent()
        initVerificationsStatus()
    }

    /**
     * Set only by initVerificationsStatus; showPreviewDialog uses it to choose the dialog's third
     * argument.
     */
    private var isAllPending = false
    private fun initVerificationsStatus() {
        // Cleared first so that a retry cannot keep a true value left from an earlier pass.
        isAllPending = false
        loadingView.showContentView()
        val type = object : TypeToken<Map<Int, VerificationsEntity>>() {}.type
        // A null result becomes an empty map, which leaves every item at its seeded status.
        val map =
            JsonUtil.fromJson<Map<Int, VerificationsEntity>?>(intent.getStringExtra("key_quality_single"), type)
                ?: mapOf()

        // Counts pending entries in the map. For example, four pending entries for types 1 to 4
        // give 4, which equals the four items, so isAllPending becomes true. An empty map gives 0
        // and leaves it false.
        var count = 0
        map.entries.forEach { entry ->
            val type = entry.key
            val entity = entry.value
            // A key that matches no item changes nothing, but it is still counted if pending. A
            // fifth pending key would make the count 5, so isAllPending would stay false.
            qualitySingleAdapter.data.firstOrNull { it.type == type }?.status = entity.status

            if (entity.status == VERIFY_STATUS_PENDING) {
                count++
            }
        }

        //如果全部都是待审核就需要将底下的预览头像的显示逻辑变成同意
        if (count == qualitySingleAdapter.data.size) {
            isAllPending = true
        }

        // Needed because the statuses were changed on existing items, which the adapter does not
        // detect by itself.
        qualitySingleAdapter.notifyDataSetChanged()
    }

    private fun initNoteContent() {
        // Without a LinkMovementMethod the clickable spans below would not receive taps.
        tvNote.movementMethod = LinkMovementMethod.getInstance()
        val builder = SpannableStringBuilder()
        // The note is the intro text, a privacy-policy link that opens an external browser, " and
        // ", a second link that routes inside the app, then a period and newline.
        builder.append(string(R.string.new_tips_info_verify_id_1, string(com.ralrofen.common.R.string.setting_about_copyRight_since)))
        builder.append(" ")
        builder.clickable(string(com.ralrofen.common.R.string.label_privacy_policy), underline = false) {
            jumpPhoneBrowser(
                this,
                "https://www.service.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url),
                string(com.ralrofen.common.R.string.label_privacy_policy)
            )
        }
        builder.append(" and ")
        builder.clickable(string(com.ralrofen.common.R.string.privacyPolicy_title), underline = false) {
            go("/setting/privacy_safe_guarder")
        }
        builder.append(".\n")
        // Stores an immutable copy of the built spans in the view.
        tvNote.text = SpannedString(builder)
        tvClickToView.underline()
        tvClickToView.click {
            showPreviewDialog()
        }
    }

    private fun showPreviewDialog() {
        // An empty avatar is passed when there is no current user or no avatar. The third argument
        // is 1 when every item is pending, otherwise the user's verifiedAdvanced value, or 0 when
        // that is absent.
        QualitySinglePreviewDialog(this, UserManager.getInstance().user?.avatar ?: "", if (isAllPending) 1 else UserManager.getInstance().user?.verifiedAdvanced ?: 0) {
            // open the first item that is not verified yet or was refused
            qualitySingleAdapter.data.firstOrNull { it.status == VERIFY_STATUS_NOTHING || it.status == VERIFY_STATUS_REFUSED }
                ?.let {
                    navigateToVerifyPage(it.type)
                }
        }.show()
    }

    /**
     * Uses an explicit intent; the target screen receives the item type under the
     * "QUALITY_SINGLE_TYPE" extra.
     */
    private fun navigateToVerifyPage(type: Int) {
        startActivity(Intent().apply {
            setClass(this@VerifyQualitySingleActivity, VerificationsQualitySingleActivity::class.java)
            putExtra("QUALITY_SINGLE_TYPE", type)
        })
    }

    /**
     * Delivered on the main thread, so the adapter is only touched from the UI thread. An event
     * for an unknown type changes nothing, and isAllPending keeps the value set by
     * initVerificationsStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQualitySingleEvent(event: QualitySingleEvent) {
        qualitySingleAdapter.data.firstOrNull { it.type == event.type }?.status = event.status
        qualitySingleAdapter.notifyDataSetChanged()
    }

    /**
     * Items appear in the list in this order. Each one's last argument is the integer matched as
     * its type: 2, 1, 3, 4.
     */
    private fun createListData(): List<VerificationsEntity> {
        return mutableListOf<VerificationsEntity>().apply {
            add(
                VerificationsEntity(
                    string(R.string.label_quality_single_work_experience),
                    drawable(R.drawable.icon_the_work_experience),
                    VERIFY_STATUS_NOTHING,
                    2
                )
            )
            add(
                VerificationsEntity(
                    string(R.string.label_quality_single_professional_licenses),
                    drawable(R.drawable.icon_the_professional_licenses),
                    VERIFY_STATUS_NOTHING,
                    1
                )
            )
            add(
                VerificationsEntity(
                    string(R.string.label_quality_single_academic_degree),
                    drawable(R.drawable.icon_the_academic_degree),
                    VERIFY_STATUS_NOTHING,
                    3
                )
            )
            add(
                VerificationsEntity(
                    string(R.string.label_quality_single_credit_score),
                    drawable(R.drawable.icon_the_credit_score),
                    VERIFY_STATUS_NOTHING,
                    4
                )
            )
        }
    }
}
