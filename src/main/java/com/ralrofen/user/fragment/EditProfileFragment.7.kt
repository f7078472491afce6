package com.ralrofen.user.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper
import java.util.ArrayList
import java.util.HashMap

class EditProfileFragment : BaseFragment() {

    companion object

    private lateinit var userInfo: UserEntity

    private var profileScrollHelper: ProfileScrollHelper? = null

    private var profileViewUpdateHelper: ProfileViewUpdateHelper? = null

    private val firstDateIdeaPhotos: MutableList<String> = ArrayList()

    private var firstDateIdeaPhotoAdapter: MoreInfoGalleryAdapter? = null

    private fun initStuffUiHelper() {
        profileViewUpdateHelper = ProfileViewUpdateHelper().apply {
            addView(pcHeight)
            addView(pcBodyType)
            addView(pcEyeColor)
            addView(pcHairColor)
            addView(pcSign)
            addView(pcEducation)
            addView(pcEthnicity)
            addView(pcLanguages)
            addView(pcPoliticalBeliefs)
            addView(pcReligion)
            addView(pcSmoking)
            addView(pcDrinking)
            addView(pcHaveChildren)
            addView(pcWantChildren)
            addView(pcHavePets)
            addView(pcReceivedHpvVaccine)
            addView(pcAnnualIncome)
            addView(pcNetWorth)
            // Only the music and hobbies hint tags are handled. Each writes the chosen value back
            // into userInfo, then redraws that section so it matches.
            setTagViewCallback { tag, viewType ->
                if (tag == R.id.tvMusicHint) {
                    userInfo.favoriteMusic = viewType
                    initMusic()
                }
                if (tag == R.id.tvHobbiesHint) {
                    userInfo.hobby = viewType
                    initHobbies()
                }
            }
            // Left as a no-op, so other view events from the helper change nothing here.
            setViewCallback { _, _, _ -> }
        }
        // Published on the view model so its observers work with this same helper instance.
        stuffDataViewModel.uiHelperLiveData.value = profileViewUpdateHelper
    }

    fun getStuffUiHelper() = profileViewUpdateHelper

    fun getProfileScrollHelper() = profileScrollHelper

    private fun initFunQuestion() {
        tvFunQuestionAnsweredCount.run {
            text = com.ralrofen.common.R.string._answered_new.string(userInfo.question.answeredCount)
            setOnClickListener {
                // The current answered count goes along as "answeredCount", so the next screen
                // starts from the same number shown here.
                go(
                    "/user/funQuestion",
                    prepare = { postcard ->
                        postcard.withInt("answeredCount", userInfo.question.answeredCount)
                    }
                )
                AnalysisHelper.logEvent("Edit_Profile_Question_Answered")
            }
        }
    }

    /**
     * Only the first perfectDate entry is shown. needAddItemDecoration lets a repeat call on the
     * same list skip adding the spacing again.
     */
    private fun initFirstDateIdea(needAddItemDecoration: Boolean = true) {
        // With no entry, the three detail views are hidden and tvIdeaHint is left as it was.
        if (userInfo.perfectDate.isEmpty()) {
            tvIdeaCategory.gone()
            tvIdeaLocation.gone()
            tvIdeaContent.gone()
            return
        }
        tvIdeaHint.gone()
        userInfo.perfectDate[0].run {
            if (category.isNotEmpty()) {
                tvIdeaCategory.visible()
                tvIdeaCategory.text = "Category: $category"
            } else {
                tvIdeaCategory.gone()
            }
            // Pending content is preferred over content, and content is used only when nothing is
            // pending.
            if (contentPending.isNotEmpty()) {
                tvIdeaContent.visible()
                tvIdeaContent.originalText = contentPending.replaceBlankLeaveOne("\n")
            } else if (content.isNotEmpty()) {
                tvIdeaContent.visible()
                tvIdeaContent.originalText = content.replaceBlankLeaveOne("\n")
            } else {
                tvIdeaContent.gone()
            }
            val cityName = cityName
            // Abbreviations win over full names whenever they are not blank.
            val stateName = stateAbbr.ifBlank { stateName }
            val countryName = countryAbbr.ifBlank { countryName }
            val location = getLocationStr(cityName, stateName, countryName)
            // placePending replaces place whenever it is not blank.
            val place = placePending.ifBlank { place }.replaceBlankLeaveOne("\n")
            if (location.isEmpty() && place.isEmpty()) {
                tvIdeaLocation.gone()
            } else {
                tvIdeaLocation.visible()
                val locationStr = buildString {
                    append(com.ralrofen.common.R.string.location_start.string()).append(" ")
                    if (place.isNotEmpty()) append(place).append(", ")
                    append(location)
                }
                // When location is empty the built text ends with ", " after the place, so it goes
                // through removeLastComma.
                tvIdeaLocation.text = removeLastComma(locationStr)
            }
            // The list needs both some attachment and the first_dating_idea_can_upload_file flag
            // set to true.
            rvFirstDatePhotos.visible(
                (attachments.isNotEmpty() || videoAttachments.isNotEmpty())
                        && this@EditProfileFragment.boolean(com.ralrofen.common.R.bool.first_dating_idea_can_upload_file)
            )
            // Cleared first so a repeat call replaces the list instead of appending to it. Image
            // attachments take precedence, and video URLs are used only when there are no images.
            firstDateIdeaPhotos.clear()
            if (attachments.isNotEmpty()) {
                firstDateIdeaPhotos.addAll(attachments.map {
                    it.url
                })
            } else {
                firstDateIdeaPhotos.addAll(videoAttachments.map {
                    it.url
                })
            }
            firstDateIdeaPhotoAdapter = MoreInfoGalleryAdapter(
                wh = -1,
                dataIsVideo = videoAttachments.isNotEmpty()
            ).apply {
                setList(firstDateIdeaPhotos)
                setItemClick { position ->
                    previewPhoto(position, this@run.attachments)
                }
            }
            rvFirstDatePhotos.run {
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                adapter = firstDateIdeaPhotoAdapter
                if (needAddItemDecoration) {
                    addLinearItemDecoration(true, 16.dp2Px(), false, false)
                }
            }
        }
    }

    /**
     * index is a position in attachments, because photoList keeps their order.
     */
    fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val photoList = ArrayList<PhotoEntity>()
        for (attachment in attachments) {
            photoList.add(PhotoEntity(photoUrl = attachment.url))
        }
        go("/common/photoBrowser", prepare = { postcard ->
            postcard.withSerializable("photo_list", photoList)
            postcard.withInt("selected_position", index)
        })
    }

    private fun initVerifyPhoto() {
        // 1 counts as verified no matter what canSendVerifyPhoto holds.
        if (userInfo.verified == 1) {
            // 已验证，任何情况都显示 “照片已认证”
            tvVerifyTitle.text = com.ralrofen.common.R.string.verified_photo.string()
            // 显示认证的小图标
            groupVerified.visible()
            ivVerifiedPhoto.gone()
            // 不显示箭头
            tvVerifyPending.gone()
            ivVerifyArrow.gone()
            clVerifyPhoto.visible()
        } else {
            // The row counts as under review only when verified is 2 and canSendVerifyPhoto is 0.
            // Any other combination is treated as not verified and stays tappable.
            if (userInfo.verified == 2 && userInfo.canSendVerifyPhoto == 0) {
                // 未认证，已提交认证信息
                tvVerifyTitle.text = R.string.label_photo_verified.string()
                // 不显示认证的小图标
                groupVerified.gone()
                ivVerifiedPhoto.gone()
                // 显示正在审核文字
                tvVerifyPending.visible()
                ivVerifyArrow.gone()
                clVerifyPhoto.visible()
            } else {
                // 未认证，未提交认证信息
                tvVerifyTitle.text = R.string.label_verify_my_photo.string()
                // 不显示认证的小图标
                groupVerified.gone()
                ivVerified.alpha = 0.3f
                // 不显示正在审核文字
                tvVerifyPending.gone()
                ivVerifyArrow.visible()
                ivVerifiedPhoto.gone()
                clVerifyPhoto.visible()
            }
        }
        clVerifyPhoto.click {
            val verifying = (userInfo.verified == 2 && userInfo.canSendVerifyPhoto == 0)
            // Taps do nothing while verified or under review, which matches the hidden arrow.
            if (userInfo.verified == 1 || verifying) {
                return@click
            }
            // Only an empty photo list stops here. A null user or null photos falls through to
            // verification.
            if (UserManager.instance.user?.photos?.isEmpty() == true) {
                // 没有照片则展示创建认证需要头像的弹框
                CustomAlertDialog(
                    requireContext(),
                    message = com.ralrofen.common.R.string.verify_profile_need_photo_tips.string(),
                    confirmText = R.string.label_UPLOAD.string(),
                    cancelText = com.ralrofen.libs.R.string.label_CANCEL.string(),
                    cancelable = true,
                    cancelTextColor = com.ralrofen.common.R.color.color_666666,
                    confirmTextColor = com.ralrofen.common.R.color.text_theme,
                    action = {
                        go("/user/uploadPhoto")
                    }
                ).show()
                return@click
            }
            val map: MutableMap<String, String> = HashMap()
            map["Verified Type"] = "ID Card"
            AnalysisHelper.logEvent("Verifications_Choose_verify_type", map)
            // hiddenVideo set to true sends the user to ID verification instead of the recording
            // guide.
            if (UserManager.instance.user?.hiddenVideo() == true) {
                go("/user/verifyId")
            } else {
                go("/user/verifyIdByRecordGuide")
            }
        }
    }

    private fun initComments() {
        val commentsStr = buildString {
            append(com.ralrofen.common.R.string.comments_on_my_profile.string())
            val profileCommentNumber = userInfo.profileCommentNumber
            // The count is appended only when positive, so 3 gives the title followed by " (3)",
            // and zero shows the title alone.
            if (profileCommentNumber > 0) {
                append(" ")
                append("($profileCommentNumber)")
            }
        }
        tvCommentsOnMyProfile.text = commentsStr
    }

}
