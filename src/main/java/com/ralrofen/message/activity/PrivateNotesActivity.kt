/*
 * Lets the user view and edit a private note about another user, whose id arrives in the intent.
 * initView builds a toolbar whose save button starts disabled, wires the editor and keyboard
 * listeners, then loads the profile. The profile response fills the header and stores the saved
 * note in cutterNote, which is the baseline for spotting edits. After each edit, the save button's
 * enabled state is recomputed, and that state also serves as the unsaved-changes flag that back
 * navigation checks before offering a dialog. Saving posts the text and closes the screen on
 * success.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R

@Route(path = "/message/privateNote")
class PrivateNotesActivity: BaseActivity() {
    private val etNote by bind<EditText>(R.id.etNote)
    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val loadingView by bind<LinearLayout>(R.id.lnlLoading)
    private val info by bind<TextView>(R.id.tvInfo)
    private val tvUserName by bind<TextView>(R.id.tvUsername)
    private val scrollView by bind<ScrollView>(R.id.scrollView)
    private val constraint by bind<ConstraintLayout>(R.id.constraint)
    private val ivPremium by bind<ImageView>(R.id.iv_premium)
    private val ivVerified by bind<ImageView>(R.id.iv_verified)
    private val icons by bind<LinearLayout>(R.id.icons)
    private lateinit var tvSave: TextView
    /**
     * Stays empty if the extra is missing, and the profile and save requests are then sent with an
     * empty id.
     */
    private var otherUserId = ""
    /**
     * While the keyboard is shown, every layout pass scrolls so the editor's bottom edge stays in
     * view.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        scrollView.smoothScrollTo(0, etNote.bottom)
    }
    /**
     * Last note returned by the server. It stays empty if the profile fetch fails or the user has
     * no note.
     */
    private var cutterNote: String = ""

    override fun getLayoutId(): Int = R.layout.activity_private_notes

    override fun initView() {
        loadingView.visible(true)
        otherUserId = intent?.getStringExtra("OTHER_USER_ID").orEmpty()
        with(getToolbar()) {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showAlertDialog()
            }
            center(getString(com.ralrofen.common.R.string.private_notes))
            tvSave = right(getString(com.ralrofen.libs.R.string.label_save), com.ralrofen.common.R.color.color_888888, Rect(0, 0, 13, 0)).apply {
                click {
                    saveNote()
                }
                // Starts disabled, so leaving the screen skips the dialog until the text differs
                // from cutterNote.
                isEnabled = false
            }
        }
        initListener()
        getProfileByUserId()
    }


    private fun initListener() {
        // The first block sets a 0 to 2000 count range, and the second block recomputes the save
        // button after each change.
        etNote.wrapperContent(this, {
            minCount = 0
            maxCount = 2000
            alwaysShow = true
        }, {
            addEditTextListener()
            true
        })

        observeKeyboardChange {
            if (it) {
                // Extra bottom padding gives the scroll view room above the keyboard. When the
                // keyboard hides, the padding is reduced and the scroll listener removed, so
                // scrolling stops.
                constraint.setPadding(0, 0, 0, 330.dp.toInt())
                etNote.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            } else {
                constraint.setPadding(0, 0, 0, 40.dp.toInt())
                etNote.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            }
        }
    }


    private fun addEditTextListener() {
        val content = etNote.text.toString()
        // Save is enabled only when the text differs from cutterNote and is not a non-empty,
        // whitespace-only string. With cutterNote "hi": "  " disables it, "" enables it (clearing
        // the note), and "hi" disables it.
        if (content != cutterNote) {
            if (content.isNotEmpty() && content.matches("\\s*".toRegex())) {
                tvSave.isEnabled = false
                tvSave.setTextColor(tvSave.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvSave.isEnabled = true
                tvSave.setTextColor(tvSave.color(com.ralrofen.common.R.color.key_theme))
            }
        } else {
            tvSave.isEnabled = false
            tvSave.setTextColor(tvSave.color(com.ralrofen.common.R.color.color_888888))
        }
    }

    // showAlertDialog finishes the activity itself once the user has decided
    override fun onBackPressed() {
        showAlertDialog()
    }


    private fun getProfileByUserId() {
        ApiService.api.getProfileInfo(otherUserId, 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<UserEntity>(onSuccess = {
                loadingView.gone()
                tvUserName.text = it.username.uppercase()
                ivAvatar.load(it.avatar, "option_circle", holderRes = com.ralrofen.common.R.drawable.svg_man_circle)
                info.text = if (it.age < 0) TypeConfig.instance.typeMatchGender.getValueByKey(it.gender, true) else "${it.age}, ${TypeConfig.instance.typeMatchGender.getValueByKey(it.gender, true)}"
                cutterNote = it.note
                if (cutterNote.isNotEmpty()) {
                    // The cursor is moved to the end of the loaded note.
                    etNote.setText(cutterNote)
                    etNote.setSelection(cutterNote.length)
                }
                initIcons(it)
            }, onError = {
                loadingView.gone()
            }))
    }

    /**
     * The badge row is shown only if at least one badge was just made visible.
     */
    private fun initIcons(user: UserEntity) {
        ivPremium.visible(user.isGold)
        ivVerified.visible(user.verified == 1)
        icons.visible(ivPremium.isVisible || ivVerified.isVisible)
    }

    /**
     * On success the screen closes. On error the message is shown and save is re-enabled.
     */
    private fun saveNote() {
        ApiService.api.savePrivateNote(etNote.text.toString(), otherUserId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<Any>(this, {
                finish()
            }, {
                // Keeps save available for a retry, and keeps back navigation prompting because
                // the edit is still unsaved.
                tvSave.isEnabled = true
                ToastUtils.textToast(it.message)
            }, {}))
    }

    private fun showAlertDialog() {
        // An enabled save button means there are unsaved edits, so the user chooses between
        // discarding them and saving. Otherwise the screen closes at once.
        if (tvSave.isEnabled) {
            CustomAlertDialog(
                this,
                "",
                content = string(com.ralrofen.common.R.string.hint_save),
                leftText =  string(com.ralrofen.common.R.string.label_do_not_save_up),
                rightText =  string(com.ralrofen.common.R.string.label_save_up),
                leftAction = {
                    finish()
                },
                rightAction = {
                    saveNote()
                }).show()
        } else {
            finish()
        }
    }
}
