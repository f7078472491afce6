/*
 * Runs one step of a multi-step sign-up that collects three free-text answers: a headline, an
 * about-me text and an about-my-match text. Earlier answers are restored from the shared register
 * map. The continue button is enabled only while each trimmed input meets its minimum length.
 * Pressing continue writes the answers back under the same keys, logs analytics events and asks
 * the register host for the next step. Touch, scroll and soft-keyboard listeners share the
 * hasShowSoftKeyBord flag, so scrolling the page dismisses an open keyboard.
 */
package com.ralrofen.sign.design

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR

class RegisterFourFragment : RegisterDesignFragment() {
    /**
     * Set on the first onResume, so the page-view event is logged once per fragment instance
     * rather than on every resume.
     */
    private var isFirst = false
    /**
     * Written only by the SoftKeyBoardListener callbacks and read by the scroll listener; it stays
     * false if no listener was created.
     */
    private var hasShowSoftKeyBord = false
    private var softKeyBoardListener: SoftKeyBoardListener? = null
    /**
     * These are the values submitted on continue. Each stays a single space until resetData
     * restores it or its input's text callback runs.
     */
    private var headlineStr = " "
    private var aboutMeStr = " "
    private var aboutMatchStr = " "
    private val next by bind<Button>(R.id.next)
    private val aboutMe by bind<EditText>(R.id.about_me_input)
    private val aboutMatch by bind<EditText>(R.id.about_match_input)
    private val headline by bind<EditText>(R.id.headline_input)
    private val scAbout by bind<ScrollView>(R.id.sc_about)
    private val tvTips by bind<TextView>(R.id.tv_tips)
    /**
     * Min limits gate nextEnable, and both min and max are handed to wrapperContent for each
     * input.
     */
    private val aboutMeMinLimit = int(CommonR.integer.about_me_min_limit)
    private val aboutMeMaxLimit = int(CommonR.integer.about_me_max_limit)
    private val aboutMatchMinLimit = int(CommonR.integer.about_match_min_limit)
    private val aboutMatchMaxLimit = int(CommonR.integer.about_match_max_limit)
    private val headlineMinLimit = int(CommonR.integer.headline_min_limit)
    private val headlineMaxLimit = int(CommonR.integer.headline_max_limit)
    override fun getLayoutResId(): Int {
        return R.layout.frg_register_design_four
    }

    /**
     * Checks the live EditText text, not the stored strings. With a minimum of 10, "   hello   "
     * trims to 5 characters and keeps the button disabled.
     */
    private fun nextEnable() {
        next.isEnabled = aboutMe.text.trim().length >= aboutMeMinLimit &&
                aboutMatch.text.trim().length >= aboutMatchMinLimit &&
                headline.text.trim().length >= headlineMinLimit
    }

    override fun initView(root: View) {
        // Runs before the inputs are wrapped and the listeners are attached, so restored text is
        // already in place when the button state is first computed.
        resetData()

        aboutMe.hint = string(CommonR.string.tips_complete_profile_about_me)
        aboutMatch.hint = string(CommonR.string.tips_complete_profile_match)
        headline.hint = string(CommonR.string.tips_complete_profile_headline)

        // memberCount is integer-divided by 1,000,000. "3500000" gives 3, so the tip is formatted
        // with 3500000/1000000f = 3.5. "800000" or a missing value ("0") gives 0, so the fixed 2.4
        // is used instead.
        if (boolean(CommonR.bool.register_is_show_members_number)) {
            val memberCount = AppMemberManager.getInstance().getAppMemberLiveData().value?.memberCount ?: "0"
            if (memberCount.toInt().div(1000000) > 0) {
                val tips = String.format(
                    string(R.string.tips_register_information),
                    (memberCount.toInt().div(1000000f))
                )
                tvTips.text = tips
            } else {
                val tips = String.format(
                    string(R.string.tips_register_information), 2.4
                )
                tvTips.text = tips
            }
        } else {
            tvTips.text = string(CommonR.string.tips_about_change)
        }
        aboutMe.wrapperContent(requireContext(), {
            maxCount = aboutMeMaxLimit
            minCount = aboutMeMinLimit
            textColor = CommonR.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            // Stores the trimmed text for submission and rechecks the button. The other two inputs
            // repeat this pattern with their own field and limits.
            aboutMeStr = it.toString().trim()
            nextEnable()
            true
        })
        aboutMatch.wrapperContent(requireContext(), {
            maxCount = aboutMatchMaxLimit
            minCount = aboutMatchMinLimit
            textColor = CommonR.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            aboutMatchStr = it.toString().trim()
            nextEnable()
            true
        })
        headline.wrapperContent(requireContext(), {
            maxCount = headlineMaxLimit
            minCount = headlineMinLimit
            textColor = CommonR.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            headlineStr = it.toString().trim()
            nextEnable()
            true
        })
        // Recomputes the button state once the inputs are fully set up.
        nextEnable()
        next.click {
            hiddenInputMethod()
            // These keys match the ones resetData reads, so returning to this step shows the saved
            // answers.
            putRegisterParameter("user[headline]" to headlineStr)
            putRegisterParameter("user[about]" to aboutMeStr)
            putRegisterParameter("user[matchAbout]" to aboutMatchStr)
            // The logged numbers are lengths of the trimmed strings, e.g. "  hi " is reported as
            // "2".
            AnalysisHelper.logEvent(
                "SignUp_4_Information_About_Me_Page_Open",
                mapOf("about me number" to aboutMeStr.length.toString())
            )
            AnalysisHelper.logEvent(
                "SignUp_4_Information_About_My_Match_Page_Open",
                mapOf("about match number" to aboutMatchStr.length.toString())
            )
            AnalysisHelper.logEvent(
                "SignUp_4_Information_Headline_Page_Open",
                mapOf("headline number" to headlineStr.length.toString())
            )
            AnalysisHelper.logEvent(
                "SignUp_4_Information_Continue_Touch", mapOf("Result" to "Success")
            )
            AnalysisHelper.logEvent("RegisterStep_Fourth_Complete")
            // If getRegister() returns null, the answers are saved and logged but the flow does
            // not advance.
            getRegister()?.onNextStep()
        }
        root.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(
                requireActivity(), event, mutableListOf(
                    aboutMe, aboutMatch, headline
                )
            )
            // Returning false leaves the touch unconsumed, so normal event handling continues.
            false
        }
        scAbout.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(
                requireActivity(), event, mutableListOf(
                    aboutMe, aboutMatch, headline
                )
            )
            false
        }
        // Created before the scroll listener that reads hasShowSoftKeyBord.
        registerKeyBoard()
        scAbout.setOnScrollChangeListener { _, _, _, _, _ ->
            if (hasShowSoftKeyBord) {
                hiddenInputMethod()
            }
        }
        // Only these two inputs get the nested-scroll handling; headline does not.
        aboutMe.setOnTouchListener { v, event ->
            onTouch(v, event)
        }
        aboutMatch.setOnTouchListener { v, event ->
            onTouch(v, event)
        }
    }

    /**
     * True only when the text has more lines than maxLines, e.g. 6 lines with maxLines 4.
     */
    private fun EditText.canScroll(): Boolean {
            return if (lineCount > maxLines) {
                true
            } else {
                false
            }
    }

    // Lets a scrollable input scroll its own text instead of the surrounding ScrollView.
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        // If either input overflows, touches on both inputs stop the parent from intercepting for
        // the rest of the gesture, so the EditText can scroll its text. Interception is allowed
        // again on ACTION_UP.
        if ((aboutMatch.canScroll() || aboutMe.canScroll())) {
            if (v.id == aboutMatch.id || v.id == aboutMe.id) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action) {
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(
                        false
                    )
                }
            }
        }
        // Returns false so the EditText still receives and handles the event itself.
        return false
    }

    private fun registerKeyBoard() {
        // With no attached activity, no listener is created and the keyboard flag never changes.
        activity?.let {
            softKeyBoardListener = SoftKeyBoardListener(it, {
                hasShowSoftKeyBord = true
            }, {
                hasShowSoftKeyBord = false
            })
        }
    }

    private fun resetData() {
        // Only keys already present in the map replace the single-space defaults and fill the
        // inputs.
        getRegisterMap()["user[headline]"]?.let {
            headlineStr = it
            headline.setText(headlineStr)
        }
        getRegisterMap()["user[about]"]?.let {
            aboutMeStr = it
            aboutMe.setText(aboutMeStr)
        }
        getRegisterMap()["user[matchAbout]"]?.let {
            aboutMatchStr = it
            aboutMatch.setText(aboutMatchStr)
        }
        nextEnable()
    }

    override fun onDestroy() {
        // Releases the keyboard listener before the fragment is torn down.
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fourth_Page_View")
        }
    }

}
