package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

/** The start page of the bisexual-tendency test: the start button opens the questions and notes the start time. */
class BisexualTendencyQuestionFragment : BaseFragment(R.layout.fragment_bisexual_tendency_question) {
    override fun initView(root: View) {
        root.findViewById<View>(R.id.btn_start_test).click {
            SharedPreferenceUtil.put("KEY_CURRENT_TIME", System.currentTimeMillis())
            go("/user/BisexualTendencyQuestion")
        }
    }
}
