/*
 * Shows the signed-in user's answered questions: the toolbar gets a back button that finishes the
 * screen and a title. An AnsweredFragment, given the is_second_edition flag, is hosted in the
 * container view.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.core.os.bundleOf
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.AnsweredFragment

@Route(path = "/user/answered")
class AnsweredListActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_answered_list

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.string_my_answered))

        val answeredList = AnsweredFragment()
        answeredList.arguments = bundleOf("is_second_edition" to true)
        // The fragment is added only when the container is empty, so a fragment restored after
        // recreation is not stacked under a second copy.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, answeredList).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
