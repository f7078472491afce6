/*
 * This registration step lets the user pick profile photos, reorder them by dragging, and upload
 * the first one as the avatar before moving to the next step. Picked photos arrive through an
 * EventBus SelectedMutablePhotoEvent and fill two lists that are kept in step by index: photoList
 * holds the URI strings the adapter shows, and publicPhotos holds the matching GalleryModel
 * objects. attachId caches the server id of the uploaded first photo. Any change that touches
 * index 0 clears it, so the next tap on Next uploads again. The Next button turns on once the
 * photo count reaches a minimum, which initView picks from a bool resource.
 */
package com.ralrofen.sign.design

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.sign.R
import com.ralrofen.sign.adapter.RegisterPhotoMMAdapter

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Relies on the inherited registerMap, putRegisterParameter, register and withLoading to store
 * results and advance the flow.
 */
class RegisterFiveNewFragment : RegisterDesignFragment() {
    private val rvEditProfilePhoto: RecyclerView by bind(R.id.rvEditProfilePhoto)
    private val tvRequireTip: TextView by bind(R.id.tvRequireTip)
    private val tvPrivacyControls: TextView by bind(R.id.tvPrivacyControls)
    private val btnNext: Button by bind(R.id.next)

    override fun getLayoutResId(): Int {
        return R.layout.frg_register_design_five_for_mm
    }

    private lateinit var photoAdapter: RegisterPhotoMMAdapter
    /**
     * Registers with EventBus before any picker can post results; onDestroy unregisters.
     * minUploadPhoto is set before nextEnable runs, so the first button state already uses the
     * chosen minimum.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)

        // Both branches show the tip; only its text and the minimum differ. When the bool is true,
        // 3 photos are needed, otherwise 1.
        if (boolean(com.ralrofen.common.R.bool.app_is_new_upload_photo_page)) {
            tvRequireTip.visible()
            tvRequireTip.text = string(R.string.register_drag_tips)
            minUploadPhoto = MIN_PHOTO_COUNT
        } else {
            tvRequireTip.visible()
            tvRequireTip.text = string(R.string.register_drag_tips_one)
            minUploadPhoto = MIN_PHOTO_COUNT_ONE
        }

        tvPrivacyControls.visible()
        initPhotoList()
        initListener()
        nextEnable()
    }

    private fun resetData() {
        registerMap["user[avatar]"].let {
            if (it != null) {
                attachId = it
            }
        }

        registerMap["registerAvatarPath"].let {
            if (it != null) {
                imagePath = it
                photoList.add(it)
            }
        }
        nextEnable()
    }

    private fun initListener() {
        // Every tap logs the current photo count. Then one of three cases applies: with no chosen
        // path it opens the picker in add mode; with no attachId it uploads the first photo, and
        // success advances the flow; otherwise it reuses the cached attachId and advances without
        // uploading.
        btnNext.click {
            AnalysisHelper.logEvent(
                "SignUp_5_Upload_photo_Page_Open",
                mapOf(Pair(
                    "photos number",
                    photoList.size.toString()
                ))
            )
            if (imagePath.isNullOrEmpty()) {
                // 用户没有选择图片
                jumpAddPhoto(false)
            } else if (attachId == null) {
                uploadFile()
            } else {
                AnalysisHelper.logEvent("RegisterStep_Fiifth_Complete")
                putRegisterParameter("user[avatar]" to attachId!!)
                register?.onNextStep()
            }
        }
    }

    /**
     * Display strings, aligned by index with publicPhotos; index 0 is the avatar and the photo
     * that gets uploaded.
     */
    private val photoList = mutableListOf<String>()

    private fun initPhotoList() {
        // The grid has 3 columns. Position 0 spans 2 by 2 so the avatar shows large, and every
        // other position spans 1 by 1.
        val layoutManager = SpannedGridLayoutManager(
            requireContext(),
            SpannedGridLayoutManager.GridSpanLookup { position ->
                val spanInfo = if (position == 0) {
                    SpannedGridLayoutManager.SpanInfo(2, 2)
                } else SpannedGridLayoutManager.SpanInfo(1, 1)
                spanInfo
            }, 3, 1f
        )
        rvEditProfilePhoto.layoutManager = layoutManager
        // The first callback opens the picker only for indices past the real photos, meaning the
        // add slot. The delete callback clears attachId when removing index 0, because the next
        // photo becomes the avatar. The third callback opens the picker in replace mode.
        photoAdapter = RegisterPhotoMMAdapter(requireContext(), photoList, { index ->
            if (index >= publicPhotos.size) {
                jumpAddPhoto()
            }
        }, { index ->
            if (index == 0) attachId = null
            photoList.removeAt(index)
            publicPhotos.removeAt(index)
            updateRecyclerView()
            nextEnable()
        }, {
            jumpAddPhoto(true)
        })
        photoAdapter.setOnActionListener(object :RegisterPhotoMMAdapter.OnActionListener{
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                // A move into or out of position 0 changes the avatar, so the cached upload id is
                // dropped. Both lists move with the same indices to stay aligned.
                if (fromPosition == 0 || toPosition == 0) attachId = null
                moveItemAdapter(photoList,fromPosition,toPosition)
                moveItem(publicPhotos,fromPosition,toPosition)
                photoAdapter.notifyDataSetChanged()
            }
        })
        rvEditProfilePhoto.adapter = photoAdapter
        ItemTouchHelper(ManagePhotoItemTouchHelperCallback(photoAdapter)).attachToRecyclerView(rvEditProfilePhoto)
    }

    /**
     * Removes the item at the source index and inserts it at the target index. For example, [a, b,
     * c] moved from 2 to 0 gives [a, b] after the removal and then [c, a, b]. coerceAtMost only
     * limits indices from above.
     */
    private fun moveItemAdapter(items: MutableList<String>, fromPosition: Int, toPosition: Int) {
        // 确保 fromPosition 不超过列表大小
        val adjustedFrom = fromPosition.coerceAtMost(items.size)

        // 确保 toPosition 不超过列表大小
        val adjustedTo = toPosition.coerceAtMost(items.size)

        // 调整后的 toPosition 不能小于 0，也不能大于列表大小加 1
        if (adjustedTo in 0..(items.size + 1)) {
            // 移动来自 fromPosition 位置的元素到 adjustedTo 位置
            items.add(adjustedTo, items.removeAt(adjustedFrom))
        }

    }

    /**
     * Same move logic as moveItemAdapter, applied to publicPhotos. It must get the same indices so
     * the two lists stay aligned.
     */
    private fun moveItem(items: MutableList<GalleryModel>, fromPosition: Int, toPosition: Int) {
        // 确保 fromPosition 不超过列表大小
        val adjustedFrom = fromPosition.coerceAtMost(items.size)

        // 确保 toPosition 不超过列表大小
        val adjustedTo = toPosition.coerceAtMost(items.size)

        // 调整后的 toPosition 不能小于 0，也不能大于列表大小加 1
        if (adjustedTo in 0..(items.size + 1)) {
            // 移动来自 fromPosition 位置的元素到 adjustedTo 位置
            items.add(adjustedTo, items.removeAt(adjustedFrom))
        }

    }



    private fun uploadFile() {
        // Only publicPhotos[0] is uploaded. An http path is sent as a URL; a local path is
        // compressed first. If compression fails, a message shows, nothing is uploaded and attachId
        // stays null, so the next tap tries again.
        if (!publicPhotos.isNullOrEmpty()) {
            val file = publicPhotos[0].path
            // A null path on the first model ends here with no message.
            file ?: return
            // The prefix test also matches https paths, which go to the server as a URL instead of
            // file data.
            if (file.startsWith("http")) {
                uploadPhoto(null, file)
            } else {
                ImageCompressorUtils.compressByCompressor(file, object : ImageCompressorUtils.Callback<File> {
                    override fun onStart() {
                    }

                    override fun onError(throwable: Throwable?) {
                        ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                    }

                    override fun onSuccess(result: File) {
                        result?.let {
                            uploadPhoto(it, null)
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends a form-data body. A compressed file goes in as a "file" part named with the current
     * time in milliseconds; a remote photo goes in as an "isUrl" flag plus a "url" field.
     */
    private fun uploadPhoto(file: File?, urlPath: String?) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            builder.addFormDataPart(
                "file",
                "IMG_" + System.currentTimeMillis(),
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            )
        } else {
            urlPath?.let {
                builder.addFormDataPart("isUrl", "1")
                builder.addFormDataPart("url", it)
            }
        }
        // The request runs on the IO thread, results come back on the main thread, and withLoading
        // wraps the request with the loading state.
        ApiService.api.uploadFile(builder.build().parts)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { data ->
                if (!data.isNullOrEmpty()) {
                    // Only the first photo was uploaded. The remaining photos are handed on to the
                    // next step as a copy. photoList and publicPhotos are left
                    // unchanged.
                    this.attachId = data[0].attachId
                    putRegisterParameter("user[avatar]" to attachId!!)
                    // drop(1) skips the avatar, so only photos 2 and up are handed on.
                    register?.setPublicPhoto(publicPhotos.drop(1).toMutableList())
                    AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch",mapOf("Result" to "Success"))
                    register?.onNextStep()
                } else {
                    // An empty result hides the loading state and says the upload failed. attachId
                    // stays null, and the failed event is logged.
                    dismissLoading()
                    ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                    AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch",mapOf("Result" to "Failed"))
                }
            }, {
                // A failed request shows the error message. attachId is left as it was, so the
                // user can tap Next again.
                ToastUtils.textToast(it.message)
                AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch",mapOf("Result" to "Failed"))

            }))
    }

    /**
     * Server id of the uploaded avatar; null means the first photo still needs uploading.
     */
    private var attachId: String? = null
    /**
     * Path from the last model handled in onEvent, which Next checks to decide whether any photo
     * was picked.
     */
    private var imagePath: String? = null
    private val publicPhotos = mutableListOf<GalleryModel>()

    /**
     * Shows the tips dialog first, then asks for photo permission, and only then routes to the
     * picker.
     */
    private fun jumpAddPhoto(isUpdate: Boolean = false) {
        UploadPhotoBetterTipsDialog(requireContext(), {
            PermissionHelper.requestByPhoto(requireActivity()) {
                // Replacing allows 1 selection, otherwise up to SHOW_PHOTO_COUNT. When adding, the
                // current publicPhotos go to the picker as JSON.
                val selectSize: Int = if (isUpdate) 1 else SHOW_PHOTO_COUNT
                go("/common/addPhoto") {
                    // Cropping support and face-rectangle editing both follow the same
                    // need_photo_crop resource.
                    withBoolean("support_edit", this@RegisterFiveNewFragment.boolean(com.ralrofen.common.R.bool.need_photo_crop))
                    withBoolean(
                        "edit_face_rect",
                        this@RegisterFiveNewFragment.boolean(com.ralrofen.common.R.bool.need_photo_crop)
                    )
                    withBoolean("support_mutable", true)
                    withInt("max_selected_size", selectSize)
                    if (isUpdate) {
                        withBoolean("is_update_photo", true)
                    } else {
                        withString("select_photos", JsonUtil.toJson(publicPhotos))
                    }
                }
            }
        }, true).show()
    }

    /**
     * Delivered on the main thread, so list and adapter changes here are safe to make without
     * posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            for (model in event.photos) {
                // Starts from truePath and switches to the edited path when the photo was cropped
                // or when running on Android 10 without legacy storage.
                var path: String? = model.truePath
                // hasCrop 已裁剪
                if (model.hasCrop || (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                            && !Environment.isExternalStorageLegacy())
                ) {
                    if (!TextUtils.isEmpty(model.path)) path = model.path
                }
                // Each model in the loop overwrites imagePath, so after the loop it holds the last
                // model's path. attachId is cleared whenever that path changes.
                if (path != imagePath) {
                    // 图片变更后需重新上传
                    attachId = null
                }
                imagePath = path

                if (!path.isNullOrEmpty()) {
                    // Remote paths are kept as they are. On Android 10 with scoped storage the
                    // path is parsed as a URI string; otherwise it is wrapped as a file URI. A
                    // null or empty path skips the model, although attachId may already have been
                    // cleared.
                    val file =
                        if (path.startsWith("http")) path
                        else if (isAndroidQ && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                            && !Environment.isExternalStorageLegacy()
                        ) Uri.parse(path)
                        else Uri.fromFile(File(path))
                    // Add mode appends to both lists. Replace mode writes index 0 in both, so the
                    // replaced photo becomes the avatar.
                    if (!event.isUpdatePhoto) {
                        photoList.add(file.toString())
                        publicPhotos.add(model)
                    } else {
                        photoList[0] = file.toString()
                        publicPhotos[0] = model
                    }
                }
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    /**
     * Combined with the equality check below, the Android 10 branch only runs on exactly that
     * version.
     */
    private val isAndroidQ by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
    private var minUploadPhoto = MIN_PHOTO_COUNT
    /**
     * For example, with a minimum of 3, two photos leave Next disabled and a third enables it.
     */
    private fun nextEnable() {
        val uploadCount: Int = photoList.size
        btnNext.isEnabled = uploadCount >= minUploadPhoto

    }

    private fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Makes the page-view event fire only on the first resume of this fragment instance.
     */
    private var isFirst = false
    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fifth_Page_View")
        }
    }

    companion object {
        /**
         * Cap on photos picked in add mode; replace mode always allows 1.
         */
        const val SHOW_PHOTO_COUNT = 6
        const val MIN_PHOTO_COUNT=3
        const val MIN_PHOTO_COUNT_ONE=1
    }
}
