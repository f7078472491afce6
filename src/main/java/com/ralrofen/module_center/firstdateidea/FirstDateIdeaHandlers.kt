package com.ralrofen.module_center.firstdateidea

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.Postcard
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.FirstIdeaLikeChangeEvent
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

/** The gender choices of the first-date ideas' sort list are its filters (BasePolymericFilter adds them so). */
internal val FilterSortTypeEntity.isGender: Boolean get() = isFilter

/** The profile of [user] (the author of a first-date idea, [ideaId]). */
class PersonOtherHandler(private val user: UserEntity, private val ideaId: String = "") : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("profile_user_id", user.userId)
        postcard.withString("Page_from", "First_Date_Ideas")
    }
}

/** The photo viewer on [photos] of [item] by [user], opened at [position]. */
class PhotoBrowserHandler(
    private val photos: ArrayList<PhotoEntity>,
    private val position: Int,
    private val user: UserEntity,
    private val item: FirstDateIdeaEntity,
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("photos", JsonUtil.toJson(photos))
        postcard.withInt("index", position)
        postcard.withString("user_entity", JsonUtil.toJson(user))
        postcard.withBoolean("is_preview", false)
        postcard.withString("content_id", item.perfectDateId)
    }
}

/** Keeps the "n / total" counter of a photo pager on the page shown. */
class PhotoScrollHandler(private val counter: TextView) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val page = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: return
        if (page >= 0) counter.text = "${page + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
    }
}

/** Hides the video's duration label once the player has it ready. */
class VideoAllCallBackHandler(private val duration: TextView) : GSYSampleCallBack() {
    override fun onPrepared(url: String?, vararg objects: Any?) {
        super.onPrepared(url, *objects)
        duration.visibility = View.INVISIBLE
    }
}

/** A like answered with data: nothing more to do (the answer normally has none, see [LikeHandler]). */
object LikeSuccessHandler : (String) -> Unit {
    override fun invoke(data: String) {
    }
}

/**
 * The end of a like ([status] 1) or unlike (0) of [item]: the answer has no data, so a success
 * arrives here with code SUCCESS and is told to the list (FirstIdeaLikeChangeEvent, as the profile
 * tells it); any other code is shown.
 */
class LikeHandler(private val status: Int, private val item: FirstDateIdeaEntity, private val holder: BaseViewHolder) : (ApiException) -> Unit {
    override fun invoke(e: ApiException) {
        if (e.code == ErrorCode.SUCCESS.code) {
            EventBusHelper.post(FirstIdeaLikeChangeEvent(item.userId, status))
        } else {
            ToastUtils.textToast(e.message, ToastUtils.TOAST_LEVEL_FAIL)
        }
    }
}
