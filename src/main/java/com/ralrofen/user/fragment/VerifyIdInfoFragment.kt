/*
 * Collects an ID-card photo and a first and last name, checks the photo with the server, and hands
 * the result to the hosting activity. A picked photo is compressed, uploaded as a multipart form,
 * and its returned attachment id is then checked through a second call. This runs once right after
 * picking, and again when Continue is pressed. Only the second run reports the id and the cleaned
 * names through the callback. Names are saved to shared preferences as they are typed and cleared
 * once a check succeeds, while any upload or check error removes the photo.
 */
package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.setTextEx
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.with
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.user.R
import com.ralrofen.user.activity.CertifiedActivity
import com.ralrofen.user.activity.CertifiedCallback
import com.ralrofen.libs.extend.bind
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class VerifyIdInfoFragment : BaseFragment() {
    private val ivPhoto: ImageView by bind(R.id.iv_id_card)
    private val ivAddPhoto: ImageView by bind(R.id.iv_add_photo)
    private val etFirstName: EditText by bind(R.id.et_first_name)
    private val etLastName: EditText by bind(R.id.et_last_name)
    private val ivDelete: ImageView by bind(R.id.iv_delete)
    private val btnContinue: Button by bind(R.id.btn_continue)
    private val tvTip: TextView by bind(R.id.tv_tip)

    /**
     * Set only in onAttach when the host is a CertifiedActivity; otherwise it stays null and a
     * successful check reports nothing.
     */
    private var callback: CertifiedCallback? = null

    /**
     * An empty string means no photo is selected. verifyInputInfo keeps Continue disabled while it
     * is empty, and deletePhoto resets it to empty.
     */
    private var selectedImagePath = ""
    /**
     * Starts at 2 and is replaced in initView by the intent's extra, with 2 also used when the
     * activity or intent is absent.
     */
    private var verifyType = 2

    override fun getLayoutResId(): Int = R.layout.fragment_verify_id_info

    /**
     * Returns a new list holding the two name fields, first name then last name.
     */
    fun getHideKeyBordInput(): List<View> = mutableListOf(etFirstName, etLastName)

    override fun initView(root: View) {
        verifyType =
            activity?.intent?.getIntExtra("Income_Verify_Type", 2)
                ?: 2
        tvTip.text = string(R.string.label_verify_name)
        //点击选择证件照
        ivPhoto.click {
            toPhoto()
        }
        //删除证件照
        ivDelete.click {
            deletePhoto()
        }
        //点击继续
        btnContinue.click {
            //上传正面照
            uploadIdPhoto(true)
        }

        // These restore names saved by the text watchers below. The watchers are attached
        // afterwards, so restoring the text here neither re-saves it nor runs verifyInputInfo.
        etFirstName.setTextEx(SharedPreferenceUtil.get("key_verify_first_name", ""))
        etLastName.setTextEx(SharedPreferenceUtil.get("key_verify_last_name", ""))

        // Limits each name to 22 characters.
        etFirstName.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(22))
        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Saves on every edit, so the stored draft always matches the field until
                // checkAttachId clears it.
                SharedPreferenceUtil.put("key_verify_first_name", s.toString())
                verifyInputInfo()
            }
        })
        etLastName.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(22))
        etLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                SharedPreferenceUtil.put("key_verify_last_name", s.toString())
                verifyInputInfo()
            }
        })
    }

    private fun verifyInputInfo() {
        // Trimming makes a name of only spaces count as empty, so "  " keeps the button disabled.
        // All three conditions must hold.
        val isEnabled =
            etFirstName.text.trim().isNotEmpty() && etLastName.text.trim().isNotEmpty() && selectedImagePath.isNotEmpty()
        btnContinue.isEnabled = isEnabled
        // The text colour is switched together with the enabled state, so a disabled button also
        // looks disabled.
        btnContinue.setTextColor(
            if (isEnabled) color(com.ralrofen.common.R.color.text_theme)
            else color(com.ralrofen.common.R.color.button_disable_bg)
        )
    }

    private fun toPhoto() {
        // The gallery opens only from the permission helper's callback. Request code 10001 must
        // match the check in onActivityResult.
        PermissionHelper.requestByPhoto(requireContext()) {
            fragmentNavigation(
                this,
                ARouter.getInstance().build("/common/gallery").with { },
                10001
            )
        }
    }

    internal fun deletePhoto() {
        ivPhoto.setImageResource(com.ralrofen.common.R.drawable.image_profile_license_gray)
        ivAddPhoto.visible(true)
        ivDelete.gone()

        selectedImagePath = ""
        verifyInputInfo()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val selectedList =
                data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            // Only the first selected asset is used, even if the gallery returns several.
            if (!selectedList.isNullOrEmpty()) {
                //选择照片成功
                selectedImagePath = selectedList[0].path
                if (selectedImagePath.isNotEmpty()) {
                    ivPhoto.load(selectedImagePath)
                    ivAddPhoto.gone()
                    // Showing the delete icon and hiding the add icon here is undone by
                    // deletePhoto.
                    ivDelete.visible(true)
                    //判断文字状态
                    verifyInputInfo()
                    //立即上传证件照
                    uploadIdPhoto(false)
                }
            }
        }
    }

    /**
     * idInfoSuccess only decides whether a successful check is passed to the callback. The false
     * run from onActivityResult validates the photo early, so a rejected photo is removed at once.
     */
    private fun uploadIdPhoto(idInfoSuccess: Boolean) {
        showLoading()
        ImageCompressorUtils.compressByCompressor(
            selectedImagePath,
            object : ImageCompressorUtils.Callback<File?> {
                override fun onStart() {}
                // A null result falls through without any request being sent.
                override fun onSuccess(result: File?) {
                    if (result != null) {
                        // The part name is "IMG_" followed by the current time in milliseconds, so
                        // each upload gets a distinct name.
                        val fileName = "IMG_" + System.currentTimeMillis()
                        val multipartBodyBuilder: MultipartBody.Builder =
                            MultipartBody.Builder().setType(MultipartBody.FORM)
                        val requestBody: RequestBody =
                            result.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                        multipartBodyBuilder.addFormDataPart("file", fileName, requestBody)
                        // These two fixed form fields are sent with every upload next to the file
                        // part.
                        multipartBodyBuilder.addFormDataPart("protect", "1")
                        multipartBodyBuilder.addFormDataPart("photoType", "3")

                        // RxUtil.ioMain is applied before the callbacks, which touch the views.
                        // Only the attachId of the first returned entity is checked, so an empty
                        // list would fail on entities[0].
                        ApiService.api.uploadFileTest(multipartBodyBuilder.build())
                            .compose(RxUtil.ioMain())
                            .subscribe(
                            HttpResultSubscriber(
                                lifecycleOwner = this@VerifyIdInfoFragment,
                                data = { entities ->
                                    checkAttachId(
                                        entities[0].attachId,
                                        idInfoSuccess
                                    )
                                },
                                error = {
                                    dismissLoading()
                                    deletePhoto()
                                    showErrorDialog(it)
                                }
                            )
                        )
                    }
                }

                override fun onError(throwable: Throwable?) {
                    // A compression failure only hides the loading indicator, leaving the photo
                    // selected and showing no message.
                    dismissLoading()
                }
            }
        )
    }

    /**
     * On success the saved name drafts are cleared, and runs of whitespace are collapsed after
     * trimming. For example, "  Ana   Maria " becomes "Ana Maria". Loading is dismissed in
     * complete on success, while the error branch dismisses it itself.
     */
    internal fun checkAttachId(attachId: String, idInfoSuccess: Boolean) {
        ApiService.api.checkVaLidId(attachId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    lifecycleOwner = this,
                    data = {
                        SharedPreferenceUtil.put("key_verify_first_name", "")
                        SharedPreferenceUtil.put("key_verify_last_name", "")
                        val firstName = etFirstName.text.toString().trim().replace("\\s+".toRegex(), " ")
                        val lastName = etLastName.text.toString().trim().replace("\\s+".toRegex(), " ")
                        if (idInfoSuccess) {
                            //上传证件信息成功
                            callback?.idInfoSuccess(attachId, firstName, lastName)
                        }
                    },
                    error = {
                        dismissLoading()
                        deletePhoto()
                        showErrorDialog(it)
                    },
                    complete = {
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * A dialog is shown only for ERROR_VERIFY_PHOTO_FAIL with a non-null message, and that code
     * with a null message shows nothing. Every other code shows a toast instead.
     */
    internal fun showErrorDialog(exception: ApiException) {
        if (exception.code == ErrorCode.ERROR_VERIFY_PHOTO_FAIL.code) {
            exception.message?.let {
                CustomAlertDialog(
                    context = requireContext(),
                    message = it,
                    btnText2 = string(com.ralrofen.common.R.string.label_ok),
                    textColor2 = com.ralrofen.libs.R.color.text_theme
                ).show()
            }
        } else {
            ToastUtils.textToast(exception.message)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading the callback from the context ties the result delivery to this host activity
        // type.
        if (context is CertifiedActivity) {
            callback = context
        }
    }
}
