/*
 * Runs the help-center section of the profile screen. attach inflates the section's stub, makes
 * the section open the help-center editor route, and shows the user's current help text. update
 * reads that text from HelpCenterManager again and shows it. The text is kept in helperCenterStr,
 * which an observer also keeps current.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.BaseEditor
import com.ralrofen.user.fragment.editor.bind

/**
 * Manages the "My Help Center" section of the profile screen.
 */
class HelpCenterEditor(root: Fragment) : BaseEditor(root) {
    private val view by bind<ViewStub>(R.id.layout_my_help_center)
    private val clHelpCenter by bind<ConstraintLayout>(R.id.clMyHelpCenter)
    private val content by bind<ExpandableTextView>(R.id.help_center_content)

    val rootView: View
        get() = clHelpCenter

    var helperCenterStr: String = ""

    override fun attach() {
        // ViewStub.inflate may run only once, so attach must not be called twice, and the bound
        // views are used only after this call.
        view.inflate()
        clHelpCenter.click {
            go("/user/editMyHelpCenter") { OpenHelpCenterEditor(this@HelpCenterEditor).invoke(this) }
        }
        // A null value yields an empty string.
        helperCenterStr = HelpCenterManager.instance.userHelpData.value?.help ?: ""
        HelpCenterManager.instance.userHelpData.observe((root as LifecycleOwner), { data ->
            helperCenterStr = data.help
        })
        content.setOriginalText(helperCenterStr)
    }

    override fun update() {
        super.update()

        helperCenterStr = ""
        helperCenterStr = HelpCenterManager.instance.userHelpData.value?.help ?: ""
        content.setOriginalText(helperCenterStr)
    }
}
