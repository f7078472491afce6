/*
 * Lets the user type a school inline and saves it when they touch outside the field. attach fills
 * the input and registers a touch callback with the host activity, and that callback calls
 * saveSchool. saveSchool sends an update only when the trimmed text differs from the stored
 * school.
 */
package com.ralrofen.user.fragment.editor

import android.text.InputFilter
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isMotionMove
import com.ralrofen.libs.extend.isShouldHideInput
import com.ralrofen.user.R

class SchoolEditor(root: Fragment) : BaseEditor(root) {

    private val pcSchool by bind<ProfileChooseItemView>(R.id.pc_school)

    override fun attach() {
        pcSchool.setArrowVisible(false)
        pcSchool.setContent(userInfo.school)
        // LengthInputFilter(50) caps the length, and EmojiInputFilter filters out emoji.
        pcSchool.getInputView().filters = arrayOf<InputFilter>(LengthInputFilter(50), EmojiInputFilter())
        if (root.isAdded) {
            // Save the school when the user touches outside the input field
            (requireActivity() as BaseActivity).registerDismissKeyBord(object : BaseActivity.DismissKeyBord {
                override fun dispatchTouchEventToFragment(ev: MotionEvent) {
                    // The isAdded check runs again on each touch because requireActivity throws
                    // once the fragment is detached.
                    if (isMotionMove(ev) && isShouldHideInput(pcSchool.getInputView(), ev) && root.isAdded) {
                        hiddenInputMethod(requireActivity())
                        pcSchool.getInputView().clearFocus()
                        saveSchool()
                    }
                }
            })
        }
    }

    fun saveSchool() {
        val school = pcSchool.getInputView().text.trim().toString()
        // Whitespace-only input such as "   " trims to empty, so the field is cleared to match.
        if (school.isEmpty()) {
            pcSchool.getInputView().setText("")
        }
        if (userInfo.school.isEmpty() && school.isEmpty()) {
            return
        }
        // Skips the update when nothing changed; for example, a stored "abc" and a typed " abc "
        // are equal after trimming.
        if (userInfo.school == school) {
            return
        }
        UserManager.getInstance().user?.school = school
        updateProfile("user[school]", school)
    }
}
