/*
 * Shows the friendly-jokes section of the profile editor when the has_friendly_joke resource is
 * true. On attach it inflates the section's ViewStub and registers the section with the fragment's
 * scroll helper under "choose_jokes". initJokeInfo fills the title with a joke count and the body
 * with either the saved joke or a hint, and it runs again on every update. Tapping the section
 * routes to the joke list when a joke exists, or straight to the editor when none does.
 */
package com.ralrofen.user.fragment.editor

import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment

class FriendlyJokesEditor(root: Fragment) : BaseEditor(root) {


    private val stub by bind<ViewStub>(this, R.id.stub_friendly_jokes)
    private val clFriendlyJokes by bind<ConstraintLayout>(this, R.id.clFriendlyJokes)
    private val tvFriendlyJokesContent by bind<ExpandableTextView>(this, R.id.tvFriendlyJokesContent)
    private val tvFriendlyJokesTitle by bind<TextView>(this, R.id.tvFriendlyJokesTitle)

    override fun attach() {
        if (boolean(com.ralrofen.common.R.bool.has_friendly_joke)) {
            stub.inflate()
            (root as EditProfileFragment).profileScrollHelper?.addView("choose_jokes" to clFriendlyJokes)
            initJokeInfo()
            clFriendlyJokes.click {
                jumpEditContent()
            }
        }
    }

    private fun initJokeInfo() {
        // A count of 0 gives no suffix, while a count of 4 appends " (4)" to the localized title.
        val completeStr = if (userInfo.friendlyJokeCnt == 0) {
            ""
        } else {
            " (${userInfo.friendlyJokeCnt})"
        }

        tvFriendlyJokesTitle.text = "${string(com.ralrofen.common.R.string.edit_profile_friendly_jokes)}$completeStr"
        if (userInfo.friendlyJoke.isNotEmpty()) {
            // The two colors set real joke text apart from the hint shown in its place.
            tvFriendlyJokesContent.setTextColor(root.color(com.ralrofen.common.R.color.edit_profile_content_color))
            tvFriendlyJokesContent.setOriginalText(userInfo.friendlyJoke)
        } else {
            tvFriendlyJokesContent.setTextColor(root.color(com.ralrofen.common.R.color.text_sub_theme))
            tvFriendlyJokesContent.setOriginalText(
                string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint)
            )
        }
    }

    override fun update() {
        super.update()
        initJokeInfo()
    }

    private fun jumpEditContent() {
        if (userInfo.friendlyJoke.isNotEmpty()) {
            // When jokes exist, the list screen opens with the user's ID converted to Int and the
            // username as its title. Otherwise the editor opens with no extras.
            go("/tabAppCenter/user_friendly_jokes", requireContext()) {
                withInt("key_profile_id", userInfo.userId.toInt())
                withString("key_title_name", userInfo.username)
            }
        } else {
            go("/tabAppCenter/edit_friendly_jokes")
        }
    }
}
