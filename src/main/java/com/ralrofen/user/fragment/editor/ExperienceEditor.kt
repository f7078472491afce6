/*
 * Shows the user's learned-from-experience text and, on a click, opens the route
 * /user/shareYourStory to edit it. All of this sits behind the experience_condition resource. When
 * that resource is false, the section is hidden and no click handler is set. updateContent writes
 * new text into userInfo and redisplays it.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import androidx.fragment.app.Fragment
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.user.R

class ExperienceEditor(fragment: Fragment) : BaseEditor(fragment) {

    private val tvExperienceContent by bind<ExpandableTextView>(R.id.tv_experience_content)
    private val layoutExperience by bind<View>(R.id.layout_experience)

    override fun attach() {
        if (boolean__4(com.ralrofen.common.R.bool.experience_condition)) {
            // Empty text leaves whatever the view already shows.
            if (userInfo.learnedFromExperience.isNotEmpty()) {
                tvExperienceContent.originalText =
                    userInfo.learnedFromExperience.replaceBlankLeaveOne("\n")
            }
            layoutExperience.click {
                jumpEditLearnedExperience()
            }
        } else {
            layoutExperience.gone()
        }
    }

    private fun initContent() {
        if (userInfo.learnedFromExperience.isNotEmpty()) {
            tvExperienceContent.originalText =
                userInfo.learnedFromExperience.replaceBlankLeaveOne("\n")
        }
    }

    fun jumpEditLearnedExperience() {
        go("/user/shareYourStory")
    }

    /**
     * Updates only the local userInfo and view; nothing is uploaded from here.
     */
    fun updateContent(content: String) {
        userInfo.learnedFromExperience = content
        initContent()
    }
}
