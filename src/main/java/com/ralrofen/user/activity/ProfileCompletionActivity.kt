/*
 * Shows how complete the signed-in user's profile is and sends the user to the screen that fills
 * in each missing part. On start it registers for events, fetches the score and the
 * customized-hobby flag, and sets up a list whose rows route by their type key to photo management
 * or profile editing. When the score response arrives, the per-section counts and total are stored
 * in fields, then the colour, the progress animation and the sorted rows are built from them.
 * Score-change and hobby events fetch again, and photo events start an upload service and show its
 * progress in a popup.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.animation.ValueAnimator
import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ProfileCompletionAdapter
import com.ralrofen.user.entity.ProfileCompletionEntity
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR

@Route(path = "/user/profileCompletion")
class ProfileCompletionActivity : BaseActivity() {
    private val cpvProgress: CircleProgressView by bind(R.id.cpv_percentage)
    private val tvPercentage: TextView by bind(R.id.tv_profile_percentage_num)
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)//数据加载View
    private lateinit var profileAdapter: ProfileCompletionAdapter
    // 各模块已完成数量与总数量
    private var photosCompletion = 0
    private var photosTotalCompletion = 0
    private var myBasicCompletion = 0
    private var myBasicTotalCompletion = 0
    private var profileAnswersCompletion = 0
    private var profileAnswersTotalCompletion = 0
    private var myInfoCompletion = 0
    private var myInfoTotalCompletion = 0
    /**
     * Overall score from the server, used for the ring, the percentage text and the colour; 0
     * until the first response arrives.
     */
    private var myProfileTotalScore = 0
    /**
     * These four keys are stored as each row's type and compared in the click handler, so a row's
     * key must match one of these branches or clicking it does nothing.
     */
    private val photoScore = "photo_score"
    private val basicScore = "basic_score"
    private val textScore = "text_score"
    private val myInfoScore = "my_info_score"
    /**
     * Stays false until the hobby request succeeds with a non-empty list, and is read only when
     * the info row is clicked, so a click before the response passes false.
     */
    var hasCustomizedTags = false
    /**
     * Created on the first upload status event and reused for later ones until the user cancels
     * it.
     */
    private var uploadingPopup: UploadingPopup? = null
    override fun getLayoutId(): Int = R.layout.activity_profile_completion
    override fun initView() {
        // Registered here and unregistered in onDestroy, so the subscriber methods below only
        // receive events while the screen exists.
        registerEventBus()
        tvPercentage.keepOriginTextSize(18f)
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(CommonR.string.profile_completion))
        cpvProgress.setMaxProgress(100f)
        // Starts at 0 so the animation has a base while the score request is in flight.
        cpvProgress.setCurrentProgress(0f)
        getUserProfileScore()
        getCustomizedTags()
        profileAdapter = ProfileCompletionAdapter().apply {
            // The callback gets the clicked position and looks up that row's type in the adapter's
            // current data, which createListData has sorted, so positions do not map to fixed
            // sections.
            setOnItemPositionClick { it ->
                when (data[it].type) {
                    photoScore -> {
                        val num = int(CommonR.integer.private_album_num) - UserManager.getInstance().user?.photos?.size!!
                        if (num < 4) {
                            val otherNum =
                                int(CommonR.integer.private_album_num) - UserManager.getInstance().user?.photos?.size!!
                        }
                        // Managing photos opens only after the photo permission request passes its
                        // callback.
                        PermissionHelper.requestByPhoto(this@ProfileCompletionActivity) {
                            go("/user/managePhoto")
                        }
                    }
                    basicScore -> {
                        go("/user/editProfile") {
                            withBoolean("my_basics", true)
                        }
                    }
                    textScore -> {
                        go("/user/editProfile") {
                            withBoolean("my_personality", true)
                            withBoolean("choose_first_date_ideas", true)
                        }
                    }
                    // Passes the customized-tags flag that getCustomizedTags set, so the edit
                    // screen knows whether the user already has custom hobby tags.
                    myInfoScore -> {
                        go("/user/editProfile") {
                            withBoolean("my_info", true)
                            withBoolean("customized_tags", hasCustomizedTags)
                        }
                    }
                }
            }
        }
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = profileAdapter
        rvList.addLinearItemDecoration(
            bottomSpaceSize = 16.dp2Px()
        )
    }

    private fun getUserProfileScore() {
        // Shown again on every refresh, and both the success and error paths switch back to the
        // content view.
        dataLoading.showLoading()
        ApiService.api.getProfileScore()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onNext = {
                dataLoading.showContentView()
                photosCompletion = it.photoScore.filled_in_count
                photosTotalCompletion = it.photoScore.total_count
                myBasicCompletion = it.basicScore.filled_in_count
                myBasicTotalCompletion = it.basicScore.total_count
                profileAnswersCompletion = it.textScore.filled_in_count
                profileAnswersTotalCompletion = it.textScore.total_count
                myInfoCompletion = it.myInfoScore.filled_in_count
                myInfoTotalCompletion = it.myInfoScore.total_count
                myProfileTotalScore = if (it.totalScore.user != 101) it.totalScore.user else 100
                initScoreColor()
                startProgressAnim()
                initProfileList()
            }, onErrorWithObj = { e ->
                dataLoading.showContentView()
                ToastUtils.textToast(e.message)
            }))
    }

    private fun getCustomizedTags() {
        // A user with no id is sent as 0.
        ApiService.api.getCustomizedHobby(UserManager.getInstance().user?.userId?.toInt() ?: 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onNext = {
                    hasCustomizedTags = it.isNotEmpty()
                }
            ))
    }

    private fun startProgressAnim() {
        // Animates from 0 to the total score each time a response arrives, so a refresh restarts
        // the ring from empty rather than from the last value.
        val animator = ValueAnimator.ofFloat(0f, myProfileTotalScore.toFloat())
        animator.addUpdateListener {
            val percentage: Float = it.animatedValue as Float
            cpvProgress.setCurrentProgress(percentage)
            tvPercentage.text =
                string(CommonR.string.profile_percentage, percentage.toInt())
        }
        // One second for the full sweep, however large the score.
        animator.duration = 1000L
        animator.start()
    }

    /**
     * 根据profile得分显示不同颜色区分
     */
    private fun initScoreColor() {
        // Scores below 90 use color_profile_score for both the text and the ring; 90 and above use
        // edit_profile_content_color; for example 89 gets the first colour and 90 the second.
        tvPercentage.setTextColor(
            if (myProfileTotalScore < 90) color(R.color.color_profile_score)
            else color(R.color.edit_profile_content_color)
        )
        cpvProgress.outerColor =
            if (myProfileTotalScore < 90) ContextCompat.getColor(
                this@ProfileCompletionActivity,
                R.color.color_profile_score
            ) else ContextCompat.getColor(this@ProfileCompletionActivity, R.color.edit_profile_content_color)
    }

    private fun initProfileList() {
        // Replaces the whole list, so each refresh rebuilds all four rows from the current counts.
        profileAdapter.setList(createListData())
    }

    private fun createListData(): List<ProfileCompletionEntity> {
        val myProfileList = ArrayList<ProfileCompletionEntity>()
        // A section counts as complete only when the filled count equals the total, which then
        // shows the complete text instead of "filled of total".
        val myPhotosItem = ProfileCompletionEntity(
            R.drawable.icon_photos,
            string(CommonR.string.profile_photos),
            string(CommonR.string.profile_photos_tips),
            if (photosCompletion == photosTotalCompletion) string(CommonR.string.profile_complete)
            else string(CommonR.string.profile_completion_progress, photosCompletion, photosTotalCompletion),
            photoScore,
            if (photosCompletion == photosTotalCompletion) 101 else 1
        )
        myProfileList.add(myPhotosItem)

        val myBasicItem = ProfileCompletionEntity(
            R.drawable.icon_basics,
            string(CommonR.string.profile_basics),
            string(CommonR.string.profile_basics_tips),
            if (myBasicCompletion == myBasicTotalCompletion) string(CommonR.string.profile_complete)
            else string(CommonR.string.profile_completion_progress, myBasicCompletion, myBasicTotalCompletion),
            basicScore,
            if (myBasicCompletion == myBasicTotalCompletion) 102 else 2
        )
        myProfileList.add(myBasicItem)

        val myAnswersItem = ProfileCompletionEntity(
            R.drawable.icon_answer,
            string(CommonR.string.profile_answers),
            string(CommonR.string.profile_answers_tips),
            if (profileAnswersCompletion == profileAnswersTotalCompletion) string(CommonR.string.profile_complete)
            else string(
                CommonR.string.profile_completion_progress,
                profileAnswersCompletion,
                profileAnswersTotalCompletion
            ),
            textScore,
            if (profileAnswersCompletion == profileAnswersTotalCompletion) 103 else 3
        )
        myProfileList.add(myAnswersItem)

        val myInfoItem = ProfileCompletionEntity(
            R.drawable.icon_info,
            string(CommonR.string.profile_info),
            string(CommonR.string.profile_info_tips),
            if (myInfoCompletion == myInfoTotalCompletion) string(CommonR.string.profile_complete)
            else string(CommonR.string.profile_completion_progress, myInfoCompletion, myInfoTotalCompletion),
            myInfoScore,
            if (myInfoCompletion == myInfoTotalCompletion) 104 else 4
        )
        myProfileList.add(myInfoItem)
        if (myProfileList.size > 1) {
            //如果ArrayList大小大于1，则对其进行排序
            myProfileList.sortBy { it.sort }
        }
        return myProfileList
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        // Only photo type 1 picked for this screen is handled; selections made for any other type
        // or opener are ignored here.
        when {
            (event.photoType == 1 && event.openFrom == "add_photo_from_profile_complete") -> {
                val intent = Intent(this, UploadPhotoService::class.java)
                // The photo list goes to the service as a JSON string, and the status popup and
                // error display inside the service are turned off because this screen shows its
                // own popup.
                intent.putExtra("photoList", Gson().toJson(event.photos))
                intent.putExtra("type", event.photoType)
                intent.putExtra("open_from", event.openFrom)
                intent.putExtra("statePopup", false)
                intent.putExtra("showError", false)
                // The caption is added only when it is non-null and non-empty, so the service gets
                // no PHOTO_CAPTION extra otherwise.
                if (event.about != null && event.about!!.isNotEmpty()) {
                    intent.putExtra("PHOTO_CAPTION", event.about)
                }
                startService(intent)
            }
        }
    }

    /**
     * 更新profile得分
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileScoreEvent) {
        // Fetches the score again so the ring, colour and rows reflect what changed elsewhere.
        getUserProfileScore()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChooseHobbyEvent(event: ChooseHobbiesSuccessEvent) {
        // Fetches the hobby flag again as well, since choosing hobbies can change whether custom
        // tags exist.
        getUserProfileScore()
        getCustomizedTags()
    }

    /**
     * 提示用户上传状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // Built lazily so repeated status events for one upload update the same popup rather than
        // stacking new ones.
        if (uploadingPopup == null) uploadingPopup = UploadingPopup(this)

        uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
        // Cancelling drops the reference, so the next status event creates a fresh popup.
        uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
            override fun onCancel() {
                uploadingPopup = null
            }
        })
        // Shows progress as the current index out of the total number of photos.
        uploadingPopup?.show(event.currentIndex, event.totalNum)
    }

    override fun onDestroy() {
        // Unregistered before the base class tears down, so no event arrives during or after
        // destruction.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
