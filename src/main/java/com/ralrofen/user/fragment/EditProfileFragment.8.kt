package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.base.getEditor

/**
 * 个人资料编辑
 */
class EditProfileFragment : BaseFragment() {
    companion object

    lateinit var userInfo: UserEntity

    // 我的匹配偏好
    private fun initMyPreference() {
        val matchPreference = buildString {
            val tempMatchGender = TypeConfig.instance.typeMatchGender.getValueListByKey(userInfo.matchGender).joinToString()
            // The builder is always empty at this point, so gender text always takes the second
            // form and is followed by ", ".
            if (tempMatchGender.isNotEmpty()) append(if (isNotEmpty()) ", $tempMatchGender" else "$tempMatchGender, ")

            // The age range is shown only when both ends are positive; otherwise it is left out
            // and userInfo is not changed.
            if (userInfo.matchAge.min > 0 && userInfo.matchAge.max > 0) {
                // 年龄不在配置区间内时重置为区间边界
                val matchAgeMin = int(R.integer.match_age_min)
                val matchAgeMax = int(R.integer.match_age_max)
                // Clamping writes back into userInfo, so later reads of matchAge see the
                // normalized range, not the stored one.
                if (userInfo.matchAge.min !in matchAgeMin..matchAgeMax) {
                    userInfo.matchAge.min = matchAgeMin
                }
                if (userInfo.matchAge.max !in matchAgeMin..matchAgeMax) {
                    userInfo.matchAge.max = matchAgeMax
                }

                // 最小值大于最大值时交换
                if (userInfo.matchAge.min > userInfo.matchAge.max) {
                    // The right side is read first as the old max, then `also` stores the old min
                    // into max, and the old max is assigned to min, so no temporary variable is
                    // needed.
                    userInfo.matchAge.min = userInfo.matchAge.max.also { userInfo.matchAge.max = userInfo.matchAge.min }
                }
                // 保证年龄跨度至少为 4，上限不够时向下扩展
                if (userInfo.matchAge.max - userInfo.matchAge.min < 4) {
                    if (matchAgeMax - userInfo.matchAge.max < 4) {
                        userInfo.matchAge.min = userInfo.matchAge.max - 4
                    } else {
                        userInfo.matchAge.max = userInfo.matchAge.min + 4
                    }
                }
                append("${userInfo.matchAge.min} - ${userInfo.matchAge.max}")
            }

            val tempRelation =
                TypeConfig.instance.typeRelation.getValueListByKey(userInfo.relation).joinToString()
            if (tempRelation.isNotEmpty()) append("${if (isNotEmpty()) ", " else ""}$tempRelation")

            val tempDistance = if (boolean(R.bool.need_kilometers_for_filter)) {
                val matchDistance = userInfo.matchDistance
                TypeConfig.instance.typeDistance.getValueByKey(matchDistance)
            } else {
                // 距离为 1 时取本地保存的距离，为 2 时按 0 处理
                var matchDistance = if (userInfo.matchDistance == 1L) {
                    // 8 is used when nothing has been stored under this key.
                    SharedPreferenceUtil.get("key_distance_spark_empty", 8L).toLong()
                } else {
                    userInfo.matchDistance
                }
                // This check runs after the stored value is substituted, so a stored 2 is also
                // shown as 0.
                if (matchDistance == 2L) matchDistance = 0L
                TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(matchDistance)
            }
            if (tempDistance.isNotEmpty()) append("${if (isNotEmpty()) ", " else ""}$tempDistance")

            if (boolean(R.bool.need_match_living_with)) {
                val tempDisability =
                    TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userInfo.matchDisability).joinToString()
                if (tempDisability.isNotEmpty()) {
                    val text = "${string(R.string.my_match_lives_with)} $tempDisability"
                    append("${if (isNotEmpty()) ", " else ""}$text")
                }
            }
        }
        // When nothing matched, the view keeps whatever text it already had.
        if (matchPreference.isNotEmpty()) {
            tvMyPreference.text = matchPreference
        }
    }

    // 初始化 headline
    private fun initHeadline() {
        if (userInfo.headline.isNotEmpty()) {
            // The hint is cleared so it does not show alongside the headline text.
            tvHeadlineContent.hint = ""
            tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
        } else {
            tvHeadlineContent.hint = string(R.string.tips_complete_profile_headline)
        }
        findViewById<View>(com.ralrofen.user.R.id.layout_headline).click {
            jumpEditHeadline()
        }
    }

    private fun jumpEditHeadline() {
        // Music playback in the Spotify editor is stopped before the dialog opens.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            requireContext(),
            title = string(R.string.label_headline),
            limitMax = int(R.integer.headline_max_limit),
            limitMin = int(R.integer.headline_min_limit),
            originalText = userInfo.headline,
            placeHolder = string(R.string.tips_complete_profile_headline),
            editTextMarginTop = 120.dp.toInt(),
            onSave = { content ->
                kotlin.run outer@{
                    userInfo.headline = content
                    tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
                    updateProfile("user[headline]", content)
                    AnalysisHelper.logEvent("Edit_Profile_Headline_Edit", hashMapOf("Result" to "filled"))
                }
            }, onSkip = { content ->
                kotlin.run outer@{
                    // 跳过时内容长度达到下限仍然保存
                    if (content.trim().length >= int(R.integer.headline_min_limit)) {
                        // The length check uses the trimmed text, but the untrimmed content is
                        // saved and sent.
                        userInfo.headline = content
                        tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
                        updateProfile("user[headline]", content)
                    }
                    AnalysisHelper.logEvent("Edit_Profile_Headline_Edit", hashMapOf("Result" to "skip"))
                }
            }
        ).show()
    }

    // 初始化 about me
    private fun initAboutMe() {
        if (userInfo.about.isNotEmpty()) {
            // Unlike the headline, no hint is set here, so an empty about keeps the view's current
            // content.
            tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
        }
        findViewById<View>(com.ralrofen.user.R.id.layout_about_me).click {
            jumpEditAbout()
        }
    }

    private fun jumpEditAbout() {
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            requireContext(),
            title = string(R.string.label_about_me),
            limitMax = int(R.integer.about_me_max_limit),
            limitMin = int(R.integer.about_me_min_limit),
            originalText = userInfo.about,
            placeHolder = string(R.string.tips_complete_profile_about_me),
            onSave = { content ->
                kotlin.run outer@{
                    userInfo.about = content
                    tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
                    updateProfile("user[about]", content)
                    AnalysisHelper.logEvent("Edit_Profile_About_Me_Edit", hashMapOf("Result" to "filled"))
                }
            }, onSkip = { content ->
                kotlin.run outer@{
                    // 跳过时内容长度达到下限仍然保存
                    if (content.trim().length >= int(R.integer.about_me_min_limit)) {
                        userInfo.about = content
                        tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
                        updateProfile("user[about]", content)
                    }
                    AnalysisHelper.logEvent("Edit_Profile_About_Me_Edit", hashMapOf("Result" to "skip"))
                }
            }
        ).show()
    }
}
