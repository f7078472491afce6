/*
 * Shows and edits the user's free-text favorites inside a view stub section, enabled when the
 * my-favorite flag is on and the favorite-things flag is off. Tapping the section stops music in
 * the Spotify editor and opens a content dialog seeded with the current text. Both dialog
 * callbacks write the text to userInfo, the view and the server through postContent.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.fragment.editor.base.getEditor

class MyFavoriteEditor(fragment: Fragment) : BaseEditor2(fragment) {

    private val tvFavorite by bind<ExpandableTextView>(R.id.tv_my_fav_content)

    override fun viewStub(): Int = R.id.layout_my_favorite_is

    // The favorite-things feature replaces this editor when present
    override fun enable(): Boolean {
        if (com.ralrofen.common.R.bool.has_favorite_things_feature.boolean()) return false
        return com.ralrofen.common.R.bool.has_my_favorite_feature.boolean()
    }

    override fun attach() {
        editorView.click {
            goEditContent()
        }

        tvFavorite.originalText = userInfo.userFavorites.content.replaceBlankLeaveOne("\n")
    }

    private fun goEditContent() {
        // Through ?. this is skipped when getEditor finds no such editor.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            context = requireContext(),
            title = com.ralrofen.common.R.string.label_my_fav_is.string(),
            maxLimit = com.ralrofen.common.R.integer.experience_condition_max_limit.int(),
            minLimit = 10,
            oldContent = userInfo.userFavorites.content,
            hintStr = R.string.label_custom_favorite_hint.string(),
            saveComplete = postContent1,
            callSave = postContent2,
        ).show()
    }

    /**
     * Sends the text under the fixed userCustomizedFavorites category. Both subscriber callbacks
     * are empty, so the reply changes nothing here.
     */
    private fun postContent(content: String) {
        ApiService.api.updateMoreInfo(
            mapOf(
                "categoryName" to "userCustomizedFavorites",
                "moreInfoData[content]" to content
            )
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(requireOwner(), {}, {}))
    }

    /**
     * Saves unconditionally, updating the local model before the view and the request.
     */
    private val postContent1: (String) -> Unit = {
        userInfo.userFavorites.content = it
        tvFavorite.originalText = it.replaceBlankLeaveOne("\n")
        postContent(it)
    }

    // Only saves content with at least 10 non-blank characters
    private val postContent2: (String) -> Unit = {
        if (it.trim().length >= 10) {
            // trim strips only the ends, so inner spaces count: "  ab cd efgh " trims to 10
            // characters and saves, while "  abc  " trims to 3 and is dropped.
            userInfo.userFavorites.content = it
            tvFavorite.originalText = it
            postContent(it)
        }
    }
}
