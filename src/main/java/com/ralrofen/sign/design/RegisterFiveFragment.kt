/*
 * Runs a sign-up step where the user picks up to nine photos and the first one is uploaded as the
 * avatar. Picked photos arrive as a main-thread event that rebuilds two index-aligned lists:
 * photoList holds display strings for the grid, and publicPhotos holds the picked models. attachId
 * is cleared whenever the avatar changes. The next button is enabled only while photoList has
 * entries, and it opens the picker, uploads the first photo, or reuses a known attachId to
 * advance. Event registration in initView is paired with unregistration in onDestroyView.
 */
package com.ralrofen.sign.design

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.sign.R

import java.io.File

import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.extend.click

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterFiveFragment : RegisterDesignFragment() {
    private val addPhoto by bind<ImageView>(R.id.addPhoto)
    private val rvPhoto by bind<RecyclerView>(R.id.rv_photos)
    private val next by bind<Button>(R.id.next)

    /**
     * Built in initPhoto, so updateRecyclerView must not run before initView.
     */
    private lateinit var registerPhotoAdapter: RegisterPhotoAdapter
    /**
     * Element 0 is the avatar and the rest go to the host as public photos after upload; the whole
     * list is also sent to the picker as the current selection.
     */
    val publicPhotos = mutableListOf<GalleryModel>()
    /**
     * Holds uri strings or http URLs and always has the same size and order as publicPhotos, so
     * deletes remove the same index from both.
     */
    private val photoList = mutableListOf<String>()
    /**
     * A null or empty value means no photo has been chosen, and the next button then opens the
     * picker instead of uploading.
     */
    private var imagePath: String? = null

    /**
     * The server id of the uploaded avatar; while null, the first photo still has to be uploaded
     * before the step can advance.
     */
    private var attachId: String? = null

    override fun getLayoutResId(): Int = R.layout.frg_register_design_five

    override fun initView(root: View) {
        EventBusHelper.register(this)
        initPhoto()
        nextEnable()
        addPhoto.click {
            jumpAddPhoto(true)
        }
        next.click {
            AnalysisHelper.logEvent(
                "SignUp_5_Upload_photo_Page_Open",
                mapOf("photos number" to photoList.size.toString())
            )
            // For example, after a fresh pick imagePath is set but attachId is null, so the upload
            // runs; coming back with the same avatar keeps attachId and skips the upload.
            when {
                imagePath.isNullOrEmpty() -> jumpAddPhoto(true)
                attachId == null -> uploadFile()
                else -> {
                    putRegisterParameter("user[avatar]" to attachId!!)
                    register?.onNextStep()
                }
            }
        }
    }

    private fun nextEnable() {
        next.isEnabled = photoList.isNotEmpty()
    }

    private fun resetData() {
        // Restores a saved attach id and one saved avatar path from the shared registration map,
        // so the step can advance without uploading again.
        registerMap["user[avatar]"]?.let { attachId = it }
        registerMap["registerAvatarPath"]?.let {
            imagePath = it
            photoList.add(it)
            addPhoto.visible(false)
            rvPhoto.visible(true)
        }
        nextEnable()
    }

    private fun initPhoto() {
        // The adapter gets this same photoList instance, so changing the list and then calling
        // notifyDataSetChanged keeps the grid in sync.
        registerPhotoAdapter = RegisterPhotoAdapter(rvPhoto.context, photoList).apply {
            setOnItemClickListener(object : RegisterPhotoAdapter.OnClickEventListener {
                override fun onItemClick(position: Int, showTips: List<Boolean>) {
                    if (position < photoList.size) return
                    // The limit of nine matches max_selected_size passed to the picker.
                    if (photoList.size < 9) {
                        jumpAddPhoto(showTips[position])
                    }
                }
            })
            setOnRemoveListener(object : RegisterPhotoAdapter.OnDeleteEventListener {
                override fun onItemDelete(position: Int) {
                    photoList.removeAt(position)
                    publicPhotos.removeAt(position)
                    // Deleting index 0 removes the avatar, so its upload id is dropped; imagePath
                    // is cleared only when no photos remain, because the next-button check relies
                    // on it.
                    if (position == 0) {
                        attachId = null
                        if (photoList.isEmpty()) imagePath = null
                    }
                    updateRecyclerView()
                    nextEnable()
                }
            })
        }
        rvPhoto.adapter = registerPhotoAdapter
        // Adds 10dp grid spacing, including above the first row.
        rvPhoto.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), true, topSpace = true)
    }


    private fun updateRecyclerView() {
        registerPhotoAdapter.notifyDataSetChanged()
    }

    private fun jumpAddPhoto(showTips: Boolean) {
        // With tips, photo permission is requested from the dialog's callback before requestPhoto
        // runs; without tips, the picker flow starts directly.
        if (showTips) {
            UploadPhotoBetterTipsDialog(requireContext(), {
                PermissionHelper.requestByPhoto(requireActivity()) {
                    requestPhoto()
                }
            }, true).show()
        } else {
            requestPhoto()
        }
    }

    internal fun requestPhoto() {
        activity?.apply {
            PermissionHelper.requestByPhoto(this) {
                go("/common/addPhoto") {
                    // One boolean resource turns on both crop editing and face-rect editing.
                    val needCrop = this@apply.boolean_(com.ralrofen.common.R.bool.need_photo_crop)
                    withBoolean("support_edit", needCrop)
                    withBoolean("edit_face_rect", needCrop)
                    withBoolean("support_mutable", true)
                    withInt("max_selected_size", 9)
                    withString("select_photos", JsonUtil.toJson(publicPhotos))
                }
            }
        }
    }

    /**
     * True on API 29 and above, computed once on first use.
     */
    private val isAndroidQ by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Only the first picked photo is uploaded as the avatar. Remote ("http") paths are sent by
     * URL, and local files are compressed first. If compression fails, a message shows, nothing
     * is uploaded and no loading is shown.
     */
    private fun uploadFile() {
        // If there are no photos or the first path is null, nothing is uploaded and the button
        // press has no visible effect.
        if (publicPhotos.size > 0) {
            val path = publicPhotos[0].path
            if (path != null) {
                if (path.startsWith("http")) {
                    uploadPhoto(null, path)
                } else {
                    ImageCompressorUtils.compressByCompressor(path, object : ImageCompressorUtils.Callback<File> {
                        override fun onStart() {
                        }

                        override fun onSuccess(result: File) {
                            Flog.d("compress success")
                            result?.let {
                                uploadPhoto(result, null)
                            }
                        }

                        override fun onError(throwable: Throwable?) {
                            ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                        }

                    })
                }
            }
        }
    }

    private fun uploadPhoto(file: File?, urlPath: String?) {
        // A local file is sent as a "file" part named IMG_ plus the current millis; a remote photo
        // is sent as the fields isUrl=1 and url instead.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        file?.let {
            val body = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            builder.addFormDataPart("file", "IMG_${System.currentTimeMillis()}", body)
        } ?: kotlin.run {
            urlPath?.let {
                builder.addFormDataPart("isUrl", "1")
                builder.addFormDataPart("url", it)
            }
        }
        showLoading()
        ApiService.api.uploadFile(builder.build().parts)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                dismissLoading()
                // An empty result says the upload failed, logs a failure and stays on this step.
                if (it.isNotEmpty()) {
                    // Only the first returned entry is used, because only the avatar was sent.
                    attachId = it[0].attachId
                    putRegisterParameter("user[avatar]" to attachId!!)
                    // Every photo after the avatar is handed to the host as a public photo.
                    register?.setPublicPhoto(publicPhotos.drop(1).toMutableList())
                    register?.onNextStep()
                } else ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                AnalysisHelper.logEvent(
                    "SignUp_5_Upload_photo_Continue_Touch",
                    mapOf("Result" to if (it.isNotEmpty()) "Success" else "Failed")
                )
            }, {
                // Network or server errors show the exception message and log the same failure
                // event as an empty result.
                dismissLoading()
                ToastUtils.textToast(it.message)
                AnalysisHelper.logEvent(
                    "SignUp_5_Upload_photo_Continue_Touch",
                    mapOf("Result" to "Failed")
                )
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        // An empty selection is ignored, so the current photos and upload id stay as they are.
        if (event.photos.isNotEmpty()) {
            // Android 10 with scoped storage: paths are content uris, not files
            val isScopedStorage = (Build.VERSION.SDK_INT == 29 && !Environment.isExternalStorageLegacy())
            // Captured before the lists are cleared, so the new first photo can be compared with
            // the old avatar.
            val previousAvatar = publicPhotos.firstOrNull()
            photoList.clear()
            publicPhotos.clear()
            event.photos.forEach {
                var imagePath1 = it.truePath
                // Cropped photos, and any photo under scoped storage, use path when it is
                // non-empty; otherwise truePath is used.
                if ((it.hasCrop || isScopedStorage) && !TextUtils.isEmpty(it.path)) {
                    imagePath1 = it.path
                }
                // imagePath is overwritten on each pass, so after the loop it holds the last
                // photo's path, and this check compares each photo with the one before it.
                if (imagePath1 != imagePath) {
                    attachId = null
                }
                imagePath = imagePath1
                imagePath?.takeIf { path -> path.isNotEmpty() }?.let { tmpForImage ->
                    val imagePathUri: Any = when {
                        tmpForImage.startsWith("http") -> tmpForImage
                        isAndroidQ -> {
                            if (isScopedStorage) {
                                Uri.parse(tmpForImage)
                            } else {
                                Uri.fromFile(File(tmpForImage))
                            }
                        }
                        else -> Uri.fromFile(File(tmpForImage))
                    }
                    addPhoto.visible(false)
                    rvPhoto.visible(true)
                    photoList.add(imagePathUri.toString())
                    // A different first photo is a different avatar and needs a new upload.
                    if (publicPhotos.isEmpty() &&
                        (it.truePath != previousAvatar?.truePath || it.path != previousAvatar?.path)) {
                        attachId = null
                    }
                    // Photos whose chosen path is empty are skipped in both lists, so the two
                    // lists stay index-aligned.
                    publicPhotos.add(it)
                }
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initView, so that events stop reaching a fragment whose
        // view is gone.
        EventBusHelper.unregister(this)
    }
}
