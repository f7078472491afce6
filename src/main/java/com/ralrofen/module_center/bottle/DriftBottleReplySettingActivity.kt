/*
 * Settings of one bottle conversation, built from the DraftBottleEntity in the key_bottle_draft
 * extra. The title is the other side's name, and the report button shows only when
 * key_user_available is true. Delete sits behind a confirm dialog. A successful delete posts a
 * DraftBottleEvent so the beach list drops the row, then the screen closes.
 */
package com.ralrofen.module_center.bottle

import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

/** A bottle conversation's settings: report the other side (while they are available) or delete the bottle. */
@Route(path = "/tabAppCenter/draftReplySetting")
class DriftBottleReplySettingActivity : BaseActivity() {
    private val report: TextView by bind(R.id.tv_report)
    private val delete: TextView by bind(R.id.tv_delete_bottle)

    override fun getLayoutId(): Int = R.layout.activity_drift_reply_setting

    override fun initView() {
        // The extra is required: a missing value, or one of another type, throws here before the
        // screen is built.
        val bottle = intent.getSerializableExtra("key_bottle_draft") as DraftBottleEntity
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(bottle.otherName)
        report.visible(intent.getBooleanExtra("key_user_available", false))
        report.click {
            go("/setting/report_feedback", this) {
                withString("user_id", bottle.otherId)
                withString("type_report", "3")
                // hide_block is true when the other side is anonymous and is passed on to the
                // report screen.
                withBoolean("hide_block", bottle.otherAnonymous)
            }
        }
        delete.click {
            CustomAlertDialog(this, string(R.string.bottle_delete_title), string(R.string.bottle_delete_content),
                string(com.ralrofen.common.R.string.label_cancel), string(com.ralrofen.common.R.string.delete_upper),
                com.ralrofen.common.R.color.color_666666, com.ralrofen.common.R.color.text_theme, {}, {
                    // The bottle is deleted by its relevanceId. On failure the server's message is
                    // shown and the screen stays open.
                    ApiService.api.deleteBottle(bottle.relevanceId).compose(RxUtil.ioMain()).compose(withLoading())
                        .subscribe(HttpResultSubscriber(this, {
                            // Posted before finish, so listeners such as the beach list remove the
                            // row with this relevanceId.
                            EventBusHelper.post(DraftBottleEvent(bottle, "type_draft_delete"))
                            finish()
                        }, { ToastUtils.textToast(it.message) }))
                }).show()
        }
    }
}
