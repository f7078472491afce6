package com.ralrofen.user.fragment

import com.google.gson.Gson
import com.ralrofen.common.R as coreRes
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.ChangeAlbumOrderEvent
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateFirstDateIdeaEvent
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.event.UpdateMyPreferenceEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.event.VolunteerWorkEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.string
import com.ralrofen.user.adapter.EditPhotoAdapter
import com.ralrofen.user.fragment.editor.MainInfoEditor
import com.ralrofen.user.fragment.editor.MoreInfoBusinessEditor
import com.ralrofen.user.fragment.editor.MoreInfoEditor
import com.ralrofen.user.fragment.editor.OccupationEditor
import com.ralrofen.user.fragment.editor.SpecificQuestionsEditor
import com.ralrofen.user.fragment.editor.VolunteerEditor
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditProfileFragment : BaseFragment() {

    private lateinit var mPhotoAdapter: EditPhotoAdapter
    lateinit var userInfo: UserEntity

    private var uploadingPopup: UploadingPopup? = null

    /**
     * Editors stay null until they are built, so update calls made before that do nothing.
     */
    private var mainInfoEditor: MainInfoEditor? = null
    private var occupationEditor: OccupationEditor? = null
    private var moreInfoEditor: MoreInfoEditor? = null
    private var moreInfoBusinessEditor: MoreInfoBusinessEditor? = null
    private var specificQuestionsEditor: SpecificQuestionsEditor? = null
    private var volunteerEditor: VolunteerEditor? = null
    private var helpCenterEditor: HelpCenterEditor? = null

    private fun showRateUsDialog() {
        val openCount = SharedPreferenceUtil.get("KEY_OPEN_APP_COUNT", 0) as Int
        val rateClick = SharedPreferenceUtil.get("KEY_SHOW_RATE_US", false) as Boolean
        // Once the app has been opened at least twice and rate-us was never clicked, the dialog
        // shows on every call. Otherwise it shows only once ever, tracked by the upload-photo
        // flag.
        if (openCount >= 2 && !rateClick) {
            RateUsDialog(requireContext()).show()
        } else if (!(SharedPreferenceUtil.get(
                "key_is_show_rate_in_upload_photo", false
            ) as Boolean)
        ) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put("key_is_show_rate_in_upload_photo", true)
        }
    }

    fun scrollToTop() {
        svRoot.scrollTo(0, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        // The user is re-read after payment because gold-dependent fields depend on it. This
        // throws if UserManager holds no user.
        userInfo = UserManager.getInstance().user!!

        occupationEditor?.update()
        mainInfoEditor?.update()
        pcAnnualIncome.setIsGold(!userInfo.isGold)
        pcNetWorth.setIsGold(!userInfo.isGold)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProfileCommentEvent(event: ProfileCommentEvent) {
        if (event.userId == userInfo.userId) {
            // Only state -1 removes a comment. A null or any other state leaves the count
            // unchanged, as do events for other users.
            event.state?.takeIf {
                it == -1
            }?.run {
                userInfo.profileCommentNumber -= 1
                initComments()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        when (event.photoType) {
            // Only photoType 300 starts an upload. Every other type is ignored here.
            300 -> {
                val intent = Intent(requireContext(), UploadPhotoService::class.java)
                // The photo list goes to the service as JSON because the intent carries it as a
                // string extra.
                intent.putExtra("photoList", Gson().toJson(event.photos))
                intent.putExtra("type", 1)
                intent.putExtra("open_from", "EditProfile")
                intent.putExtra("statePopup", false)
                intent.putExtra("showError", false)
                if (!event.about.isNullOrEmpty()) {
                    intent.putExtra("PHOTO_CAPTION", event.about)
                }
                requireContext().startService(intent)
            }

            else -> {

            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNeedNextAnswerQuestionEvent(event: NeedNextAnswerQuestionEvent) {
        // A null entity means no question is left to answer, so both the label and the stored
        // question are cleared.
        if (event.questionEntity == null) {
            tvNeedAnswerQuestion.text = ""
            userInfo.question.question = ""
        } else {
            tvNeedAnswerQuestion.text = event.questionEntity!!.question
        }

        // The answered count comes from UserManager's user, not the local userInfo copy.
        val user = UserManager.getInstance().user!!
        val count = user.question.answeredCount
        tvFunQuestionAnsweredCount.text =
            string(coreRes.string._answered_new, count)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        // Unlike the other photo handlers, this one patches the local userInfo instead of
        // reloading it from UserManager.
        updatePhotoData(event.photoEntity)
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
        showRateUsDialog()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChooseHobbyEvent(event: ChooseHobbiesSuccessEvent) {
        if (event.selectedKey != userInfo.hobby && event.changeSelectedKey) {   // 如果没有替换系统hobby 就不需要修改接口上的hobbyId
            userInfo.hobby = event.selectedKey
            updateProfile("user[hobby]", userInfo.hobby.toString())
            AnalysisHelper.logEvent("Edit_Profile_My_Hobbies_Edit", mutableMapOf("Result" to "filled"))
        }
        // The customized list is applied on every event, even when the hobby key is unchanged.
        userInfo.customizedHobbyList = event.customizedHobbyList
        userModel.customizedHobbyList.value = event.customizedHobbyList

        initHobbies()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        // Photo changes are already stored in UserManager. Reloading from it before rebuilding
        // keeps the adapter data in step.
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePublicPhotoToPrivateEvent(event: ChangePublicPhotoToPrivateEvent) {
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAlbumOrder(event: ChangeAlbumOrderEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        userInfo = UserManager.getInstance().user!!
        mainInfoEditor?.update()
        initIncome()// AnnualIncome
        initReceivedHpvVaccine()
        initNetWorth()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        initVideoList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // Only reacts to uploads started from this screen. This string must match the "open_from"
        // extra set when the upload service is started.
        if (event.openFrom == "EditProfile") {
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(requireActivity())
            }
            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            // The listener is replaced on every status event, so only one is ever attached.
            uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                override fun onCancel() {
                    // Clearing the field on cancel makes the next status event build a new popup
                    // instead of reusing the dismissed one.
                    uploadingPopup = null
                }
            })
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(event: VerifyIdSuccessEvent) {
        userInfo.verified = 2
        userInfo.canSendVerifyPhoto = 0
        // The changed user is written back to UserManager, the reverse of the other handlers,
        // which re-read it. Screens that load the user from UserManager then see the new verified
        // state.
        UserManager.getInstance().user = userInfo

        initVerifyPhoto()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyPreferenceEvent(event: UpdateMyPreferenceEvent) {
        userInfo = UserManager.getInstance().user!!
        initMyPreference()
    }

    /**
     * The name repeats an earlier handler. EventBus dispatches on the parameter type, so each one
     * receives only its own event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyPreferenceEvent(event: UpdateFirstDateIdeaEvent) {
        ToastUtils.textToast(
            string(coreRes.string.label_info_pending_tips),
            type = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        userInfo = UserManager.getInstance().user!!
        initFirstDateIdea(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: UpdateMoreInfoStoryEvent) {
        ToastUtils.textToast(
            string(coreRes.string.label_info_pending_tips),
            type = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        userInfo = UserManager.getInstance().user!!
        // Any type other than "businessStory" goes to the general more-info editor.
        if (event.type == "businessStory") {
            moreInfoBusinessEditor?.update()
        } else {
            moreInfoEditor?.update()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSpecificQuestionEvent(event: UpdateSpecificQuestionEvent) {
        userInfo = UserManager.getInstance().user!!
        specificQuestionsEditor?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateVolunteerWork(event: VolunteerWorkEvent) {
        userInfo = UserManager.getInstance().user!!
        volunteerEditor?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateHelpCenter(event: UpdateHelpCenterEvent) {
        // userInfo is not reloaded here, unlike most other handlers.
        helpCenterEditor?.update()
    }
}
