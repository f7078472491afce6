/*
 * Picks the row provider for each moment from its poll options. Both providers share openDetail
 * and showMore. openDetail always starts the detail route before calling the host's goDetail.
 * showMore builds its menu from whether the moment belongs to the signed-in user.
 */
package com.ralrofen.moment.ui.moments

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * The moments feed: poll moments use [MomentPollProvider] (view type 3), every other moment
 * [MomentsNormalProvider] (view type 1). A tap on a row opens the moment detail, then tells the
 * host through [goDetail]; the "more" button offers delete on the user's own moments and block and
 * report on others'.
 */
class MomentsListAdapter(
    private val goDetail: (TimeLineEntity, Boolean) -> Unit,
    private val goReport: (TimeLineEntity) -> Unit,
    private val delete: (TimeLineEntity) -> Unit,
    private val goBlock: (TimeLineEntity) -> Unit,
    clickTag: (TypeEntity) -> Unit,
    goFullVideo: (TimeLineEntity, Long) -> Unit,
    currentMomentType: Int = 0,
    needShowAgeAndGender: Boolean = false,
) : BaseProviderMultiAdapter<TimeLineEntity>() {

    init {
        // The normal provider also gets the host callbacks for report, delete, block, tag taps and
        // full-screen video.
        addItemProvider(
            MomentsNormalProvider(
                needShowAgeAndGender, ::openDetail, goReport, delete, goBlock, clickTag, goFullVideo,
                currentMomentType, ::showMore
            )
        )
        addItemProvider(MomentPollProvider(::showMore, ::openDetail))
    }

    /**
     * Any moment with at least one poll option becomes type 3, and all others are type 1.
     */
    override fun getItemType(data: List<TimeLineEntity>, position: Int): Int =
        if (data[position].pollOptions.isNotEmpty()) POLL_TYPE else NORMAL_TYPE

    /**
     * Exposes a provider by view type, returning null for an unregistered type.
     */
    fun getItemProviderByType(type: Int): BaseItemProvider<TimeLineEntity>? = getItemProvider(type)

    /**
     * Sends the moment as both its id and its full JSON, so the detail screen can draw before
     * loading. needFocus travels along as the focus flag.
     */
    private fun openDetail(item: TimeLineEntity, needFocus: Boolean) {
        go("/moment/momentDetail", context) {
            withString("key_moment_id", item.timelineId)
            withString("key_moment_entity", JsonUtil.toJson(item))
            withBoolean("key_need_focus", needFocus)
        }
        goDetail(item, needFocus)
    }

    /**
     * With no signed-in user the id is null, so a moment with a user id gets block and report.
     */
    private fun showMore(item: TimeLineEntity) {
        val builder = MoreDialog.Builder(context)
        if (item.userId == UserManager.getInstance().user?.userId) {
            builder.addDeleteItem { delete(item) }
        } else {
            builder.addBlockItem { goBlock(item) }
            builder.addReportItem { goReport(item) }
        }
        builder.cancelButton().build().show()
    }

    companion object {
        const val NORMAL_TYPE = 1
        const val POLL_TYPE = 3
    }
}
