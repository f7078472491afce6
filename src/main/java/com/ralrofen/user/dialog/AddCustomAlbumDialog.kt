/*
 * Shows a non-cancelable, full-width dialog for naming a new custom album or renaming
 * currentAlbum, and sends the trimmed name to createCustomAlbum. Text changes drive the clear icon
 * and the save button. saveAlbum reads the "ret" field differently for create and edit, then
 * either reports the result through onSuccess and closes via successCallback, or shows the
 * server's reason via pareErrorJson.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.user.R

import org.json.JSONObject

class AddCustomAlbumDialog(private val activity: BaseActivity, private val currentAlbum: CustomAlbumEntity? = null, private val onSuccess: (CustomAlbumEntity) -> Unit) : Dialog(activity, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val ivClose: ThemeImageView by bind(R.id.iv_custom_album_close)
    private val ivClear: ThemeImageView by bind(R.id.iv_clear_custom_album_name)
    private val etName: EditText by bind(R.id.et_custom_album_name)
    private val btnSave: Button by bind(R.id.btn_save_custom_album)
    private val tvTitle: TextView by bind(R.id.tv_add_custom_album)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_custom_album)
        setCancelable(false)
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        ivClose.click { dismiss() }
        ivClear.click { etName.text.clear() }
        // The minCount and maxCount bounds of 1 and 8 go to wrapperContent; the lambda only reacts
        // to the current text and returns true.
        etName.wrapperContent(context, {
            minCount = 1
            maxCount = 8
        }, {
            it?.let {
                val s = it.toString()
                ivClear.visible(s.isNotEmpty())
                // Saving is only allowed for a non-blank name that differs from the current one
                btnSave.isEnabled = s.trim().isNotEmpty() && s.trim() != (currentAlbum?.name ?: "")
            }
            true
        })
        btnSave.click {
            saveAlbum()
        }
        // This runs after the watcher is installed, so setting the existing name immediately
        // disables save until the text changes.
        currentAlbum?.let {
            etName.setText(it.name)
            tvTitle.text = string(R.string.label_edit_custom_album)
        }
    }

    private fun saveAlbum() {
        // A null id (create mode) is passed when currentAlbum is null; the name is trimmed here
        // and again in successCallback.
        ApiService.api.createCustomAlbum(currentAlbum?.id, etName.text.toString().trim())
                .compose(RxUtil.ioMain())
                .compose(activity.withLoading())
                .subscribe(HttpResultSubscriber(activity, { json ->
                    try {
                        // Editing returns a boolean "ret", creating returns the new album id
                        currentAlbum?.let {
                            if (json.optBoolean("ret", false)) {
                                successCallback(it.id)
                            } else {
                                pareErrorJson(json)
                            }
                        } ?: let {
                            // In create mode ret holds the new id, for example {"ret": 42} yields
                            // album 42; an object-valued ret makes optInt return -1, which routes
                            // to the error path.
                            json.optInt("ret", -1).let {
                                if (it == -1) {
                                    pareErrorJson(json)
                                } else {
                                    successCallback(it)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, { ToastUtils.textToast(it.message) }, {}))
    }

    /**
     * The entity is rebuilt from the edit text, not from the response, so onSuccess receives the
     * same trimmed name that was sent.
     */
    private fun successCallback(newAlbumId: Int) {
        onSuccess(CustomAlbumEntity(id = newAlbumId, name = etName.text.toString().trim()))
        dismiss()
    }

    /**
     * Expects ret to be an object with "pass" and "reason"; getJSONObject, getBoolean and
     * getString throw JSONException otherwise, which the catch in saveAlbum absorbs. Nothing is
     * shown when pass is true.
     */
    private fun pareErrorJson(jsonObject: JSONObject) {
        jsonObject.getJSONObject("ret").let {
            val pass = it.getBoolean("pass")
            val reason = it.getString("reason")
            if (!pass) {
                ToastUtils.textToast(reason)
            }
        }
    }
}
