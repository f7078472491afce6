/*
 * Shows a dialog for editing a private note about another user, with that user's avatar, name and
 * location line above the note field. The field starts with beforeNote, blocks emoji and caps
 * input at 200 characters. Every text change re-runs addEditTextListener, which refreshes the
 * "n/200" counter and enables Save only while the trimmed text differs from beforeNote. Save, and
 * the "save" choice in the unsaved-changes prompt opened from the close icon, pass the user id and
 * trimmed text to editNote. The overridden dismiss hides the soft keyboard before closing.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog

/**
 * editNote is optional; when it is null, Save and the prompt's save choice only close the dialog.
 * beforeNote is the baseline that edits are compared against.
 */
class SetPrivateNotesDialog(
    context: Context,
    private var beforeNote: String,
    private val editNote: ((userId: String, note: String) -> Unit)? = null,
    private val privateNoteEntity: PrivateNoteEntity
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val userName by bind<TextView>(R.id.tv_username)
    private val location by bind<TextView>(R.id.tv_location)

    private val etNote by bind<EditText>(R.id.et_content)
    private val tvSave by bind<Button>(R.id.btn_save)
    private val tvCancel by bind<Button>(R.id.btn_cancel)
    private val tvStatus by bind<TextView>(R.id.tv_status)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_set_private_note)
        setCanceledOnTouchOutside(true)
        window?.run {
            // The width is set to MATCH_PARENT so the dialog spans the screen; the height follows
            // its content.
            attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        tvCancel.click {
            dismiss()
        }

        //注册监听
        etNote.run {
            // The text is set before the watcher is added, so the starting text does not fire
            // addEditTextListener. That is why the counter and Save state are set by hand further
            // down.
            setText(beforeNote)
            keepOriginTextSize(15f)
            // The filters are set after setText, so they act only on later edits, not on
            // beforeNote itself.
            filters =
                arrayOf(
                    EmojiInputFilter(),
                    LengthInputFilter(200)
                )

            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    addEditTextListener()
                }
            })
        }
        // The counter counts untrimmed characters, so a beforeNote of "hi" shows "2/200".
        if (beforeNote.isNotEmpty()) {
            tvStatus.text = "${beforeNote.length}/200"
        } else {
            tvStatus.text = "0/200"
        }
        // Save starts disabled because the field still holds beforeNote.
        tvSave.isEnabled = false

        tvSave.click {
            // Surrounding whitespace is trimmed before the callback, so " abc " is sent as "abc".
            editNote?.invoke(privateNoteEntity.userId, etNote.text.trim().toString())
            dismiss()
        }
        initInfo()
        ivClose.click {
            // If the trimmed text matches beforeNote, there is nothing to save and the dialog
            // closes without asking.
            if (etNote.text.trim().toString() == beforeNote) {
                dismiss()
            } else {
                // The left choice discards the edit. The right choice closes this dialog first and
                // then sends the trimmed text through editNote.
                CustomAlertDialog(
                    context,
                    title = "",
                    content = string(R.string.hint_save),
                    rightText = string(R.string.label_save_up),
                    leftText = string(R.string.label_do_not_save_up),
                    leftAction = {
                        dismiss()
                    },
                    rightAction = {
                        dismiss()
                        editNote?.invoke(privateNoteEntity.userId, etNote.text.trim().toString())
                    }
                ).show()

            }
        }
    }

    private fun initInfo() {
        // A hidden profile shows a placeholder drawable instead of the user's avatar.
        val icon = if (privateNoteEntity.isHideProfile) R.drawable.hidden_circle else privateNoteEntity.avatar
        ivAvatar.load(icon, "option_circle", false, holderRes = R.drawable.default_avatar, error = R.drawable.default_avatar, isCircle = true)
        userName.text = privateNoteEntity.username
        if (privateNoteEntity.isHideProfile) {
            userName.setTextColor(userName.color(R.color.color_888888))
        } else {
            userName.setTextColor(userName.color(com.ralrofen.libs.R.color.text_theme))
        }
        //拼Location
        val city = privateNoteEntity.location.city
        // The location's state abbreviation is preferred; when it is null, the entity's own state
        // is used instead.
        val stateCityAbv = privateNoteEntity.location.stateAbbr ?: privateNoteEntity.state
        val country = privateNoteEntity.location.country
        val countryAbv2 = privateNoteEntity.location.countCode
        val countryAbv = privateNoteEntity.location.countAbbr
        // A fresh LocationEntity is built so the state fallback above goes into the dotted address
        // string.
        val locationStr = LocationEntity(
            city = city,
            country = country,
            stateAbbr = stateCityAbv,
            countAbbr = countryAbv,
            countCode = countryAbv2
        ).toDotAddress()
        location.text = UserHelper.getAddress2Age2Gender(locationStr, privateNoteEntity.age, privateNoteEntity.genderId.toInt())
        // For hidden profiles the location line is hidden, and the name is drawn in grey above.
        location.visible(!privateNoteEntity.isHideProfile)
    }

    private fun addEditTextListener() {
        val note = etNote.text.trim().toString()
        // The comparison uses trimmed text but the counter uses raw length. With beforeNote "abc",
        // typing "abc " keeps Save disabled but shows "4/200".
        val textLength = etNote.text.length
        if (note != beforeNote) {
            //设置可保存
            tvSave.isEnabled = true
            tvSave.setTextColor(tvSave.color(R.color.text_theme))
            tvStatus.text = "${textLength}/200"
        } else {
            //设置不可保存
            tvSave.isEnabled = false
            tvSave.setTextColor(tvSave.color(R.color.color_888888))
            tvStatus.text = "${textLength}/200"
        }
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this::class.java.name}")
    }

    /**
     * The keyboard is hidden first, while etNote is still attached to the window.
     */
    override fun dismiss() {
        //隐藏软键盘
        context.hiddenInputMethod(etNote)
        super.dismiss()
    }
}
