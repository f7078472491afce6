/*
 * Manages the profile section where users write what they recommend to the community. It appears
 * only when a boolean resource allows it. attach fills the title and expandable text from userInfo
 * and wires a click that opens an edit dialog. The dialog's result goes through postContent, which
 * updates userInfo, redraws the text and sends it to the server. A shared preference flag, true by
 * default, shows a "new" image on the title until the first click sets it false.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.fragment.editor.base.getEditor
import android.widget.TextView

class RecommendCommunityEditor(fragment: Fragment) : BaseEditor2(fragment) {

    private val tvRecommendCommunity by bind<ExpandableTextView>(R.id.tv_recommend_community_content)
    private val tvRecommendCommunityTitle by bind<TextView>(R.id.tv_recommend_community_title)

    companion object {
        // Whether the "new" badge is still shown next to the section title
        const val SP_RECOMMEND_COMMUNITY_NEW_TAG = "SP_RECOMMEND_COMMUNITY_NEW_TAG"
    }

    override fun enable(): Boolean {
        return boolean(com.ralrofen.common.R.bool.has_recommend_community)
    }

    override fun attach() {
        val appShortName = string(com.ralrofen.common.R.string.app_short_name)
        // The dialog opens before the flag is checked, so the first click both opens the editor
        // and clears the badge flag.
        editorView.click {
            editContent()
            if (SharedPreferenceUtil.get(SP_RECOMMEND_COMMUNITY_NEW_TAG, true)) {
                SharedPreferenceUtil.put(SP_RECOMMEND_COMMUNITY_NEW_TAG, false)
                tvRecommendCommunityTitle.text =
                    string(com.ralrofen.common.R.string.label_recommend_community_s, appShortName)
            }
        }
        // Shows the locally held content, or the hint when it is empty.
        initContent(userInfo.thingsRecommendToCommunity.content)

        tvRecommendCommunityTitle.text = string(com.ralrofen.common.R.string.label_recommend_community_s, appShortName)
        // With no stored value the default true applies, so the badge is drawn until the first
        // click writes false.
        if (SharedPreferenceUtil.get(SP_RECOMMEND_COMMUNITY_NEW_TAG, true)) {
            tvRecommendCommunityTitle.addEndImage(com.ralrofen.common.R.drawable.icon_new_tip, isChangeDrawable = true)
        }
    }

    override fun viewStub(): Int {
        return R.id.layout_recommend_community
    }

    private fun initContent(content: String) {
        // The displayed text goes through replaceBlankLeaveOne with a newline argument, while the
        // hint choice uses the raw content.
        tvRecommendCommunity.setOriginalText(replaceBlankLeaveOne(content, "\n"))
        if (content.isEmpty()) {
            tvRecommendCommunity.hint = string(com.ralrofen.common.R.string.label_recommend_community_hint)
        } else {
            tvRecommendCommunity.hint = ""
        }
    }

    private fun editContent() {
        // Any music in the music editor is stopped before the dialog opens; the ?. call skips this
        // when getEditor returns null.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        AnalysisHelper.logEvent("recommendCommunity_profile_click_android")
        val appShortName = string(com.ralrofen.common.R.string.app_short_name)
        // Input must be 1 to 2000 characters. Cancel and next both pass the dialog text to
        // postContent, so leaving by either path saves it.
        EditProfileContentDialog(
            context = requireContext(),
            title = string(com.ralrofen.common.R.string.label_recommend_community_s, appShortName),
            maxLength = 2000,
            initLineCount = 50,
            initText = userInfo.thingsRecommendToCommunity.content,
            hintText = string(com.ralrofen.common.R.string.label_recommend_community_hint),
            minLength = 1,
            cancelListener = {
                postContent(it)
            },
            nextListener = {
                postContent(it)
            },
            isOutSize = true
        ).show()
    }

    private fun postContent(content: String) {
        // The text is stored on userInfo before the empty check, so an empty result replaces the
        // local content but is neither redrawn nor sent.
        userInfo.thingsRecommendToCommunity.content = content
        if (userInfo.thingsRecommendToCommunity.content.isNotEmpty()) {
            initContent(content)
            val params = mapOf(
                Pair("categoryName", "thingsRecommendToCommunity"),
                Pair("moreInfoData[content]", content)
            )
            // On success, the UserManager user is replaced with userInfo and saved; on failure,
            // the error message is toasted.
            ApiService.api.updateMoreInfo(params).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(requireOwner(), {
                    UserManager.getInstance().user = userInfo
                    UserManager.getInstance().saveUser()
                }, {
                    ToastUtils.textToast(it.message)
                })
            )
        }
    }
}
