/*
 * Shows the beach's bottle count and the user's own bottles, and lets the user throw or pick a
 * bottle. The activity owns the myBottles list and its paging. The sheet dialog is given that same
 * list, asks for more through loadMyBottles, and is told the outcome through updateData. A throw
 * (a result for request 10002), a pick and DraftBottleEvents from other screens all refresh or
 * edit the list.
 */
package com.ralrofen.module_center.bottle

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The drift bottle beach: how many bottles lie there, throw one (DriftBottlePostActivity), pick one
 * (its conversation opens) and the user's own bottles (MyBottleSheetDialog).
 */
@Route(path = "/tabAppCenter/draftBottle")
class DriftBottleBeachActivity : BaseActivity() {
    private val beachCount: TextView by bind(R.id.tv_beach_count)
    private val myBottles = mutableListOf<DraftBottleEntity>()
    /**
     * Load state handed to the sheet when it opens: 0 before any answer, 1 after a successful
     * load, 2 after a failed one.
     */
    private var myBottlesState = 0
    /**
     * The last page that loaded successfully. A failed load leaves it unchanged, so the next
     * load-more asks for the same page again.
     */
    private var page = 1
    private var sheet: MyBottleSheetDialog? = null

    override fun getLayoutId(): Int = R.layout.activity_drift_bottle_beach

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(com.ralrofen.common.R.string.app_center_drift_bottle_title))
        findViewById<TextView>(R.id.btn_throw).click { go("/tabAppCenter/postDraftBottle", this, 10002) }
        findViewById<TextView>(R.id.btn_pick).click { pickBottle() }
        findViewById<TextView>(R.id.btn_my_bottles).click {
            // The sheet is created once and reused. It holds this activity's own myBottles list,
            // so later loads show in it after updateData.
            val dialog = sheet ?: MyBottleSheetDialog(this, myBottles) { _, isRefresh -> loadMyBottles(isRefresh) }.also { sheet = it }
            dialog.show(myBottlesState)
        }
        EventBusHelper.register(this)
        loadCount()
        loadMyBottles(true)
    }

    private fun loadCount() {
        ApiService.api.getBottleCount().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                beachCount.text = string(R.string.bottle_beach_count, it.beachCount)
            }, { ToastUtils.textToast(it.message) }))
        // Also asks the badge manager for the beach count, besides this screen's own request.
        BottleBadgeManger.getInstance().requestBeachCount()
    }

    private fun loadMyBottles(isRefresh: Boolean) {
        // A refresh asks for page 1 and a load-more asks for page + 1. For example, after page 2
        // has loaded, a load-more requests page 3.
        val next = if (isRefresh) 1 else page + 1
        ApiService.api.getMyBottles(next).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // The list is cleared only when the answer arrives, so a failed refresh keeps the
                // old bottles on screen.
                if (isRefresh) myBottles.clear()
                myBottles.addAll(it)
                page = next
                myBottlesState = 1
                sheet?.updateData(true)
            }, {
                myBottlesState = 2
                sheet?.updateData(false)
            }))
    }

    private fun pickBottle() {
        ApiService.api.pickBottle(0).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                loadCount()
                // Reloads the count and the first page of my bottles before opening the picked
                // bottle's conversation.
                loadMyBottles(true)
                go("/tabAppCenter/draftReply") { withSerializable("key_bottle_draft", it) }
            }, { ToastUtils.textToast(it.message) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            loadCount()
            loadMyBottles(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DraftBottleEvent) {
        // Events for bottles that are not in the loaded list are ignored. A delete removes the
        // row; any other type replaces it with the event's copy. A pin-top then moves that row to
        // index 0: index 3 in [a, b, c, d] gives [d, a, b, c].
        val index = myBottles.indexOfFirst { it.relevanceId == event.draftBottleEntity.relevanceId }
        if (index < 0) return
        if (event.type == "type_draft_delete") myBottles.removeAt(index) else myBottles[index] = event.draftBottleEntity
        if (event.type == "type_draft_update_pin_top") myBottles.add(0, myBottles.removeAt(index))
        sheet?.updateData(true)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
