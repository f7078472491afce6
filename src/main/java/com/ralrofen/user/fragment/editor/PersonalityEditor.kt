/*
 * Shows the user's personality description and the tags of the chosen personality type in a
 * profile editor section, and opens a dialog to edit both. attach fills the text and the tag row,
 * then sets up the click that stops the music editor and opens EditPersonalityDialog. A selection
 * is written to userInfo, stored through UserManager, sent with updateProfile and redrawn with
 * setPersonality and initFlowView. The tag row is limited to three lines by measuring each tag's
 * text width against the screen width, and a more label redraws every tag when tapped.
 */
package com.ralrofen.user.fragment.editor

import android.text.Layout
import android.text.TextPaint
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.EditPersonalityDialog
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.fragment.utils.showProfileScorePopWindow

/**
 * @Desc   资料的Editor
 */
class PersonalityEditor constructor(fragment: Fragment) : BaseEditor2(fragment) {

    internal val csPersonality: ConstraintLayout by bind(R.id.cs_profile_personality)
    private val tvPersonality: ExpandableTextView by bind(R.id.tvPersonalityHint)
    /**
     * Shown only while the tag row is cut short; tapping it expands the row to all tags.
     */
    private val tvFloeMorePersonality: TextView by bind(R.id.tv_flow_more_personality)
    private val personalityFlowLayout: FlowLayout by bind(R.id.personalityFlowLayout)

    override fun attach() {
        setPersonality()
        initFlowView()
        editorView.click {
            //播放停止Editor
            val musicEditor = getEditor(SpotifyMusicEditor::class.java)
            // The safe call skips stopping playback when no music editor is found.
            musicEditor?.stopMusic()

            // On selection the new personality key is saved locally and sent to the profile before
            // both views are redrawn, so the tag row follows the new key.
            EditPersonalityDialog(
                context = requireActivity(),
                title = string(R.string.my_personality),
                maxLines = com.ralrofen.common.R.integer.about_match_max_limit.int_(),
                minLength = 10,
                originContent = userInfo.personalityDesc,
                hintContent = string(R.string.add_personality_hint),
                textWatcher = attachTextChanged(this@PersonalityEditor),
                cleanerListener = attachTextCleaned(),
                onPersonalitySelected = {
                    userInfo.personality = it
                    UserManager.instance.setUser(userInfo)
                    updateProfile("user[personality]", it.toString())
                    setPersonality()
                    initFlowView()
                },
                personality = userInfo.personality
            ).show()
        }
        // The prompt needs the my_personality argument to be true; a missing argument gives null
        // and fails the check. It also needs no personality and non-empty about, headline and
        // matchAbout.
        val myProfile = fragment.arguments?.getBoolean("my_personality", false)
        if (userInfo.personality == 0 && userInfo.about.isEmpty().not() &&
            userInfo.headline.isEmpty().not() && userInfo.matchAbout.isEmpty().not()
            && myProfile == true
        ) {
            // The section stays gray while the popup is pending and goes back to white when the
            // popup is dismissed.
            csPersonality.setBackgroundColor(requireActivity().color(com.ralrofen.common.R.color.background_gray5))
            // The popup opens 800 ms later, anchored to the personality section.
            LifecycleHandler(fragment as LifecycleOwner).postDelayed({
                showProfileScorePopWindow(
                    fragment.requireActivity(),
                    csPersonality,
                    onDismiss = {
                        csPersonality.setBackgroundColor(
                            requireContext().color(
                                com.ralrofen.common.R.color.white
                            )
                        )
                    },
                    bubbleTitleTips = string(com.ralrofen.common.R.string.add_your_profile_answers_here)
                )
            }, 800L)
        }
    }

    internal fun initFlowView() {
        // With key 0 no tags are drawn and the layout's visibility is left as it was.
        val list = TypeConfig.instance.typePersonality.getValueListByKey(userInfo.personality)
        if (userInfo.personality != 0) {
            personalityFlowLayout.visible()
            initHobbiesFlowLayout(personalityFlowLayout, list.toMutableList(), tvFloeMorePersonality)
        }
    }

    internal fun setPersonality() {
        tvPersonality.setOriginalText(replaceBlankLeaveOne(userInfo.personalityDesc, "\n"))
        // The hint shows only when there is neither a description nor a personality; if only tags
        // exist, the text view is hidden.
        if (userInfo.personalityDesc.isEmpty() && userInfo.personality == 0) {
            tvPersonality.visible()
            tvPersonality.hint = string(R.string.add_personality_hint)
        } else {
            tvPersonality.visible(userInfo.personalityDesc.isNotEmpty())
            tvPersonality.hint = ""
        }
    }

    private fun initHobbiesFlowLayout(
        flowView: FlowLayout,
        dataList: MutableList<String>,
        tvFlowMore: TextView
    ) {
        // initFlowData returns true when some tags were left out, and that decides whether the
        // more label shows.
        if (initFlowData(flowView, dataList))
            tvFlowMore.visible()
        else tvFlowMore.gone()
        tvFlowMore.click {
            tvFlowMore.gone()
            // Expanding raises the line limit to the tag count, which is enough for one tag per
            // line, then redraws every tag.
            flowView.specifyLines(dataList.size)
            initFlowData(flowView, dataList, true)
        }
    }

    internal fun initFlowData(flowLayout: FlowLayout, dataList: MutableList<String>, expand: Boolean = false): Boolean {
        // line is the last index to draw, so expand mode draws everything. Otherwise, with six
        // tags where only indexes 0 to 3 fit, line is 3 and isExpand is true. An empty list gives
        // -1 and draws nothing.
        var line = dataList.size - 1
        // Old tags are removed first so repeated calls don't add duplicate views.
        flowLayout.removeAllViews()
        var isExpand = false
        if (!expand) {
            line = calculateItemLine(dataList)
            isExpand = line < dataList.size - 1
        }
        dataList.forEachIndexed { counter, item ->
            if (counter > line) return@forEachIndexed
            val itemView =
                UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            itemView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text = item
            flowLayout.addView(itemView, null)
        }
        return isExpand
    }

    /**
     * Returns the index of the last tag that still fits within [maxLine] lines.
     */
    private fun calculateItemLine(contentList: MutableList<String>, maxLine: Int = 3): Int {
        // Tags are packed greedily. Each takes its text width plus 36 dp from a line as wide as
        // the screen minus 32 dp, and a tag that doesn't fit starts a new line. With 1000 px per
        // line and every tag 600 px, tags 0, 1 and 2 each start a line, tag 3 would need a fourth,
        // so 2 is returned. A tag wider than a whole line still gets a line of its own.
        var index = 0
        // A spare tag view is inflated only so measuring uses the same paint as the real tags.
        val content = UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tvView = content.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val screenWidth = requireContext().resources.displayMetrics.widthPixels
        val paddingPixel = dp2Px(32)
        val maxWidth = screenWidth - paddingPixel
        val paint: TextPaint = tvView.paint
        var remainingSpaceWidth = maxWidth
        var result = 1
        contentList.forEach {
            val widthPx = Layout.getDesiredWidth(it, 0, it.length, paint).toInt() + dp2Px(36)
            if (remainingSpaceWidth < widthPx) {
                result++
                if (result > maxLine) {
                    return index - 1
                }
                remainingSpaceWidth = maxWidth
            }
            index++
            remainingSpaceWidth -= widthPx
        }
        return index - 1
    }

    override fun viewStub(): Int = R.id.layout_personality

    override fun enable(): Boolean = true

}
