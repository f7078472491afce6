/*
 * Renders a timeline entry's poll: a list of options and a line showing the time left. setData
 * stores the entity and builds a new adapter from it. When an option is chosen, the adapter's
 * callback sends a vote through ApiService. The reply's poll fields are copied back into the same
 * entity, the list and time text are refreshed, and a MomentPollEvent is posted with that entity.
 */
package com.ralrofen.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.MomentPollEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentPollEvent
import com.ralrofen.moment.ui.moments.MomentPollItemAdapter

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class MomentPollLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val layoutRoot: ConstraintLayout by bind(R.id.poll_layout_root)
    private val rvPoll: RecyclerView by bind(R.id.rv_poll_list)
    private val tvPollLeft: TextView by bind(R.id.tv_poll_left)
    private var pollMomentEntity: TimeLineEntity? = null
    private var pollAdapter: MomentPollItemAdapter? = null
    /**
     * setIsDetailStyle should be called before setData, because the adapter reads this flag only
     * when initPollView creates it.
     */
    private var isDetailStyle = false

    init {
        UIHelper.inflate(context, R.layout.layout_moment_poll, this)
    }

    fun setData(data: TimeLineEntity) {
        pollMomentEntity = data
        initPollView()
    }

    fun setIsDetailStyle(isDetail: Boolean) {
        isDetailStyle = isDetail
        // Only the non-detail case changes the views; passing true later does not undo those
        // changes.
        if (isDetailStyle == false) {
            layoutRoot.background = null
            tvPollLeft.gravity = Gravity.START
            tvPollLeft.textSize = 16f
        }
    }

    private fun initPollView() {
        rvPoll.isNestedScrollingEnabled = false
        rvPoll.layoutManager = LinearLayoutManager(context)
        // The check stops repeated setData calls from stacking another spacing decoration each
        // time.
        if (rvPoll.itemDecorationCount <= 0) {
            rvPoll.addLinearItemDecoration(false, 10.dp2Px(), false, false, 0, 0)
        }

        // The adapter's first flag is true only when an entity is set and its pollLeftTime is 0;
        // its callback sends the chosen option as a vote.
        pollAdapter = MomentPollItemAdapter(pollMomentEntity != null && pollMomentEntity?.pollLeftTime == 0L,isDetailStyle){
            requestPollMoment(it)
        }
        rvPoll.adapter = pollAdapter
        pollMomentEntity?.let { entity ->
            tvPollLeft.text = if (entity.pollLeftTime == 0L) "Final results" else createTime(entity.pollLeftTime * 1000)
            pollAdapter?.setList(entity.pollOptions)
        }

    }

    /**
     * The strict comparisons choose the largest unit that diff exceeds. For example, 90,000,000 ms
     * gives "1 day left", while exactly 86,400,000 ms gives "24 hours left". Values of one minute
     * or less give an empty string.
     */
    private fun createTime(diff: Long): String {
        val days = 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
        val hours = 1.toDuration(DurationUnit.HOURS).inWholeMilliseconds
        val minutes = 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
        if (diff > days) {
            val day = diff / days
            return "$day day${if (day > 1) "s" else ""} left"
        } else if (diff > hours) {
            val hour = diff / hours
            return "$hour hour${if (hour > 1) "s" else ""} left"
        } else if (diff > minutes) {
            val min = diff / minutes
            return "$min minute${if (min > 1) "s" else ""} left"
        }
        return ""
    }

    private fun requestPollMoment(entity: MomentPollEntity){
        // The request needs a current activity to show loading; if there is none, no vote is sent.
        ActivityStackManager.instance.currentActivity()?.let {
            ApiService.api.voteTimeline(entity.optionId,entity.timelineId).compose(RxUtil.ioMain())
                .compose(it.withLoading())
                .subscribe(HttpResultSubscriber<TimeLineEntity>(
                    onSuccess = {
                        pollMomentEntity?.run {
                            // The stored entity is updated in place, so any other holder of the
                            // same object sees the new options and times.
                            this.pollOptions = it.pollOptions
                            this.pollLeftTime = it.pollLeftTime
                            this.pollEndTime = it.pollEndTime
                        }
                        tvPollLeft.text =  createTime(it.pollLeftTime * 1000)
                        pollAdapter?.setList(it.pollOptions)
                        EventBusHelper.post(MomentPollEvent(pollMomentEntity!!))
                    }
                ))
        }
    }
}
