/*
 * Sets up and saves the occupation row of the profile editor. attach first calls initOccupation,
 * which configures the input's filters, hints and click targets and fills the row from userInfo;
 * it then registers a touch hook on the host activity. When a drag lands outside the input, that
 * hook hides the keyboard, clears focus and calls saveOccupation. saveOccupation stores the
 * trimmed text either as a free-text detailOccupation or as the key of a matching occupation type.
 * update reapplies the view type and gold state after user info changes.
 */
package com.ralrofen.user.fragment.editor

import android.text.InputFilter
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isMotionMove
import com.ralrofen.libs.extend.isShouldHideInput
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog

class OccupationEditor(root: Fragment) : BaseEditor(root) {
    private val pcOccupation: ProfileChooseItemView by bind(R.id.pc_occupation)

    override fun attach() {
        initOccupation()
        if (root.isAdded) {
            (root as EditProfileFragment).stuffUiHelper?.addView(pcOccupation)
            // Hide the keyboard and save the occupation once the user drags outside the input
            (requireActivity() as BaseActivity).registerDismissKeyBord(object : BaseActivity.DismissKeyBord {
                override fun dispatchTouchEventToFragment(ev: MotionEvent) {
                    // Only move events are checked, so taps inside the form do not trigger a save.
                    if (ev.isMotionMove()) {
                        if (pcOccupation.getInputView().isShouldHideInput(ev)) {
                            if (root.isAdded) {
                                requireActivity().hiddenInputMethod()
                                pcOccupation.getInputView().clearFocus()
                                saveOccupation()
                            }
                        }
                    }
                }
            })
        }
        if (boolean__4(com.ralrofen.common.R.bool.free_occupation_feat)){
            pcOccupation.setIsGold(false)
        }else{
            // With the free_occupation_feat flag off, the row gets the inverse of userInfo.isGold;
            // with it on, it always gets false.
            pcOccupation.setIsGold(!userInfo.isGold)
        }
    }

    private fun initOccupation() {
        with(pcOccupation) {
            getInputView().apply {
                // Caps input at 50 characters and applies the emoji filter.
                filters = arrayOf<InputFilter>(LengthInputFilter(50), EmojiInputFilter())
                setHintTextColor(requireContext().color(com.ralrofen.common.R.color.text_theme))
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        setHint(R.string.label_custom_occupation_hint)
                        setHintTextColor(requireContext().color(com.ralrofen.common.R.color.color_666666))
                    } else {
                        setHint(com.ralrofen.common.R.string.label_none)
                        setHintTextColor(requireContext().color(com.ralrofen.common.R.color.text_theme))
                        // On blur with an empty field, the stored text is restored: the non-empty
                        // detailOccupation, otherwise the label for the occupation key.
                        if (pcOccupation.getInputView().text.isEmpty()) {
                            setText(userInfo.detailOccupation?.takeIf { it.isNotEmpty() }
                                ?: TypeConfig.instance.typeOccupation.getValueByKey(
                                    userInfo.occupation
                                ))
                        }
                    }
                }
            }
            // View type 1 is used for gold users or when the flag is on, and 0 otherwise; update
            // applies the same rule.
            if (UserManager.instance.user?.isGold == true||boolean__4(com.ralrofen.common.R.bool.free_occupation_feat)) {
                setViewType(1)
            } else {
                setViewType(0)
            }
            click {
                if (!boolean__4(com.ralrofen.common.R.bool.free_occupation_feat)){
                    val user = UserManager.instance.user
                    // A null user makes isGold == false evaluate false, so no upgrade screen
                    // opens.
                    if (user?.isGold == false) goUpgrade(source = "Edit_Profile_Change_Occupation")
                }
            }
            (userInfo.detailOccupation?.takeIf { it.isNotEmpty() }
                ?: TypeConfig.instance.typeOccupation.getValueByKey(
                    userInfo.occupation
                ))?.also {
                // The shown content and the input both start from the same value as the blur
                // fallback.
                setContent(it)
                getInputView().setText(it)
            }
            getArrowView().apply {
                visible()
                click {
                    // The arrow and the title open the same info dialog for the occupation field.
                    StuffInfoDialog.newInstance("user[occupation]").show(root.childFragmentManager)
                }
            }
            getTitle().click {
                StuffInfoDialog.newInstance("user[occupation]").show(root.childFragmentManager)
            }
        }
    }

    fun saveOccupation() {
        // Trimming means whitespace-only input counts as empty.
        var newValue = pcOccupation.getInputView().text.trim().toString()
        // Emptying the field lets the blur listener refill it with the stored value.
        if (newValue.isEmpty()) pcOccupation.getInputView().setText("")
        // Nothing is sent when both the stored detail and the new text are empty.
        if (userInfo.detailOccupation.isNullOrEmpty() && newValue.isNullOrEmpty()) return
        if (userInfo.detailOccupation == newValue) return
        val item =
            TypeConfig.instance.typeOccupation.data.find { it.value == newValue }
        if (item == null) {
            // Unmatched text updates the cached user, the editor's userInfo and then the server
            // field, in that order.
            UserManager.instance.user?.detailOccupation = newValue
            userInfo.detailOccupation = newValue
            updateProfile("user[detailOccupation]", newValue)
        } else {
            // Choosing a listed type clears any custom detail, so the display falls back to the
            // type label.
            if (!userInfo.detailOccupation.isNullOrEmpty()) {
                UserManager.instance.user?.detailOccupation = ""
                userInfo.detailOccupation = ""
                updateProfile("user[detailOccupation]", "")
            }
            // The occupation request goes out only when the matched key differs from the current
            // one as a Long.
            if (item.key != userInfo.occupation.toLong()) {
                updateProfile("user[occupation]", item.key.toString())
            }
        }
    }

    override fun update() {
        // Runs the base refresh before the row state is reapplied.
        super.update()
        pcOccupation.apply {
            if (UserManager.instance.user?.isGold == true||boolean__4(com.ralrofen.common.R.bool.free_occupation_feat)) {
                setViewType(1)
            } else {
                setViewType(0)
            }
            getArrowView().visible()
            if (boolean__4(com.ralrofen.common.R.bool.free_occupation_feat)){
                setIsGold(false)
            }else{
                setIsGold(!userInfo.isGold)
            }
        }
    }

}
