package com.ralrofen.user.fragment

import android.text.Layout
import android.text.TextPaint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.base.getEditor

class EditProfileFragment : BaseFragment() {

    /**
     * The raw text is stored and sent. Only the displayed copy passes through
     * replaceBlankLeaveOne.
     */
    private val onSaveAboutMyMatch: (String) -> Unit = {
        userInfo.matchAbout = it
        tvAboutMyMatchContent.setOriginalText(it.replaceBlankLeaveOne("\n"))
        updateProfile("user[matchAbout]", it)
        val map = HashMap<String, String>()
        map["Result"] = "filled"
        AnalysisHelper.logEvent("Edit_Profile_About_My_Match_Edit", map)
    }

    internal lateinit var userInfo: UserEntity

    private val tvAboutMyMatchContent by findView<ExpandableTextView>(
        R.id.tv_about_my_match_content
    )

    internal val pcPoliticalBeliefs by findView<ProfileChooseItemView>(R.id.pcPoliticalBeliefs)

    private val tvAboutMyGoalContent by findView<ExpandableTextView>(
        R.id.tv_my_life_goals_content
    )

    private fun initPoliticalBelief() {
        val typePolitical = TypeConfig.instance.typePolitical
        val politicalBeliefs = typePolitical.getValueByKey(userInfo.politicalBelief)
        pcPoliticalBeliefs.setContent(politicalBeliefs)
        pcPoliticalBeliefs.click {
            showStuffDialog("user[politicalBelief]")
        }
    }

    private fun initMatchAbout() {
        if (userInfo.matchAbout.length > 0) { //autocrafted --> 判断是否为空
            tvAboutMyMatchContent.setOriginalText(userInfo.matchAbout.replaceBlankLeaveOne("\n"))
        }
        findViewById<View>(R.id.layout_about_my_match).click {
            jumpEditMatchAbout()
        }
    }

    private fun initMyLifeGoal() {
        if (boolean__2(com.ralrofen.common.R.bool.need_my_life_goal)) {
            // Shows the cached goal straight away, then refreshMyLifeGoal replaces it with the
            // server copy.
            if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().length > 0) {
                tvAboutMyGoalContent.setOriginalText(
                    userInfo.wishGoal!!.content.replaceBlankLeaveOne("\n")
                )
            }
            findViewById<View>(R.id.layout_my_life_goals).visible(false)
            findViewById<View>(R.id.layout_my_life_goals).click { }
            refreshMyLifeGoal()
        } else {
            findViewById<View>(R.id.layout_my_life_goals).gone()
        }
    }

    private fun refreshMyLifeGoal() {
        ApiService.api.getMyWishInfo()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<LifeWishEntity>(
                    onSuccess = {
                        userInfo.wishGoal = it
                        UserManager.instance.setUser(userInfo)
                        if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().length > 0) {
                            tvAboutMyGoalContent.setOriginalText(
                                userInfo.wishGoal!!.content.replaceBlankLeaveOne("\n")
                            )
                        }
                    }, onError = { }
                )
            )
    }

    private fun jumpEditMatchAbout() {
        // Stops playback from the music editor before the dialog opens. Nothing happens if that
        // editor is not found.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            context = requireContext(),
            title = string(R.string.edit_profile_about_my_match),
            maxLimit = int__3(com.ralrofen.common.R.integer.about_match_max_limit),
            minLimit = int__3(com.ralrofen.common.R.integer.about_match_min_limit),
            previousContent = userInfo.matchAbout,
            description = string(com.ralrofen.common.R.string.tips_complete_profile_match),
            onSave = onSaveAboutMyMatch,
            onSkip = {
                if (it.trim().length >= int__3(com.ralrofen.common.R.integer.about_match_min_limit)) {
                    userInfo.matchAbout = it
                    tvAboutMyMatchContent.setOriginalText(it.replaceBlankLeaveOne("\n"))
                    updateProfile("user[matchAbout]", it)
                }
                val map = HashMap<String, String>()
                map["Result"] = "skip"
                AnalysisHelper.logEvent("Edit_Profile_About_My_Match_Edit", map)
            }
        ).show()
    }

    private val hobbyTransform = { input: String ->
        "● ${input.replaceBlankLeaveOne("\t") ?: ""}"
    }

    internal val layoutHobbies by findView<View>(R.id.layout_hobbies)

    private val ivHobbiesEdit by findView<ImageView>(R.id.iv_edit_hobbies)

    private val tvAddHobbies by findView<TextView>(R.id.tv_add_hobbies)

    private val tvHobbiesHint by findView<TextView>(R.id.user_tvHobbiesHint)

    private val flowlayoutHobbies by findView<FlowLayout>(R.id.user_flowlayoutHobbies)

    private val tvFlowMore by findView<TextView>(R.id.tvFlowMore)

    private fun initHobbies() {
        // When this flag is set, the hobbies section is hidden and nothing else is set up.
        // initMusic uses the same flag for the music row.
        if (boolean__2(com.ralrofen.common.R.bool.has_favorite_things_feature)) {
            layoutHobbies.gone()
            return
        }
        layoutHobbies.visible(false)

        val hobbyList = ArrayList<String>()
        val customizedHobbyList = userInfo.customizedHobbyList
        // Custom entries come first, followed by the labels for the keys in hobby.
        customizedHobbyList.forEach {
            hobbyList.add(it.content)
        }
        val typeInterest = TypeConfig.instance.typeInterest
        val defaultHobbyList = typeInterest.getValueListByKey(userInfo.hobby)
        hobbyList += defaultHobbyList

        tvHobbiesHint.text = hobbyList.joinToString(transform = hobbyTransform)

        //autocrafted --> 若没有任何兴趣爱好
        if ((userInfo.hobby == 0L) && customizedHobbyList.isEmpty()) {
            // Both sources must be empty for the hint to show. A non-zero hobby key alone is
            // enough to build the tag list.
            tvHobbiesHint.visible(false)
            flowlayoutHobbies.gone()
        } else {
            tvHobbiesHint.gone()
            flowlayoutHobbies.visible(false)
            initHobbiesFlowLayout(flowlayoutHobbies, hobbyList, tvFlowMore)
        }

        tvAddHobbies.gone()
        ivHobbiesEdit.visible(false)
    }

    private fun initFlowLayout(flowView: FlowLayout, dataList: List<String>) {
        flowView.removeAllViews()

        dataList.forEach {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text = it
            flowView.addView(view, null)
        }
    }


    private fun initHobbiesFlowLayout(
        flowView: FlowLayout, dataList: List<String>, tvFlowMore: TextView
    ) {
        if (initFlowData(flowView, dataList)) {
            tvFlowMore.visible(false)
        } else {
            tvFlowMore.gone()
        }
        // Tapping re-renders the full list with expand set. The button is hidden because nothing
        // is left folded.
        tvFlowMore.click {
            initFlowData(flowView, dataList, true)
            tvFlowMore.gone()
        }
    }

    internal fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<String>,
        expand: Boolean = false
    ): Boolean {
        // With expand set, the limit stays at the last index and every item is added.
        var unfoldedLimitIndex = dataList.size - 1
        flowLayout.removeAllViews()
        var currentIndex = 0

        val hasMore = if (!expand) {
            unfoldedLimitIndex = calculateItemLine(dataList)
            // hasMore is true only when the measured limit cuts items off. An empty list gives -1
            // < -1, which is false.
            unfoldedLimitIndex < dataList.size - 1
        } else {
            false
        }
        for (item in dataList) {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text =
                item.replaceBlankLeaveOne("\t")
            flowLayout.addView(view, null)

            // The item is added before this check, so items 0 through unfoldedLimitIndex are
            // shown.
            if (++currentIndex > unfoldedLimitIndex) {
                break
            }
        }
        return hasMore
    }

    /**
     * Returns the index of the last item that still fits within maxLine rows, or -1 for an empty
     * list. Each tag is its text width plus 36dp, and a row holds the screen width minus 32dp. For
     * example, with a 328dp row and 100dp tags, three tags fit per row. The tenth tag would open a
     * fourth row, so with maxLine 3 the result is 8.
     */
    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 3): Int {
        val textView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            .findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        var lines = 1
        val availableWidth = requireContext().resources.displayMetrics.widthPixels - 32.dp2Px()
        var lineRestWidth = availableWidth
        var index = 0
        // extra width of a tag besides its text
        val paddingAndIconWidth = 36.dp2Px()
        fun getItemWidth(content: String, paint: TextPaint) =
            Layout.getDesiredWidth(content, 0, content.length, paint).toInt() + paddingAndIconWidth

        contentList.forEach {
            val itemWidth = getItemWidth(it, textView.paint)
            // A tag wider than a whole row still gets a fresh row to itself. The rest width then
            // goes negative, which pushes the next tag onto another row.
            if (lineRestWidth < itemWidth) {
                lines += 1
                if (lines > maxLine) {
                    // index has not yet been advanced for the overflowing item, so index - 1 is
                    // the last item that fitted.
                    return index - 1
                }
                lineRestWidth = availableWidth
            }
            index += 1
            lineRestWidth -= itemWidth
        }
        return index - 1
    }

    private val pcMusic by findView<ProfileChooseItemView>(R.id.pcMusic)
    private val layoutMusic by findView<View>(R.id.layoutMusic)
    internal fun initMusic() {
        pcMusic.title.addEndImage(com.ralrofen.common.R.drawable.icon_new_tip, null, true)
        layoutMusic.gone()
        if (boolean__2(com.ralrofen.common.R.bool.has_favorite_things_feature)) {
            pcMusic.gone()
            return
        }
        pcMusic.visible(false)
        val typeMusic = TypeConfig.instance.typeMusic
        val defaultMusicList = typeMusic.getValueListByKey(userInfo.favoriteMusic)

        // A key of 0 means no music is chosen, so the row shows empty content instead of the
        // looked-up list.
        if (userInfo.favoriteMusic != 0L) {
            pcMusic.setContent(defaultMusicList.joinToString(separator = ", "))
        } else {
            pcMusic.setContent("")
        }
        pcMusic.click {
            showStuffDialog("user[favoriteMusic]")
        }
    }

    /**
     * paramsName uses the "user[field]" form, such as "user[matchAbout]".
     */
    fun updateProfile(paramsName: String, paramsInfo: String) {
        UserManager.instance.updateUserAttr(paramsName, paramsInfo)
    }

    companion object

}
