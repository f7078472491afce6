/*
 * A registration step in which the user picks photos, reorders them in a grid and uploads the
 * first one as the avatar before moving on. jumpAddPhoto opens a tips dialog, then a permission
 * request, then the "/common/addPhoto" route, and the selection comes back as a
 * SelectedMutablePhotoEvent. onEvent fills two parallel lists: photoList holds display URI strings
 * and publicPhotos holds the models. Each delete and move changes both lists at the same index. On
 * Next, publicPhotos[0] is uploaded, the returned attachId is stored as "user[avatar]", the
 * remaining photos go to register, and the flow advances. The EventBus registration made in
 * initView is removed in onDestroy.
 */
package com.ralrofen.sign.design

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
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
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.sign.R
import com.ralrofen.sign.adapter.RegisterPhotoOwdAdapter
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterOwdUploadPhotoFragment : RegisterDesignFragment() {

    /**
     * Set by onEvent to the last processed photo's path. Next treats null or empty as nothing
     * chosen, and each new path is compared against it to decide whether attachId is stale.
     */
    private var imagePath: String? = null

    private val rvEditProfilePhoto by bind<RecyclerView>(R.id.rvEditProfilePhoto)
    private val btnNext by bind<Button>(R.id.next)
    private val ivAddPhoto by bind<ImageView>(R.id.ivAddPhoto)

    /**
     * Index 0 is the photo that uploadFile sends as the avatar, and the rest are passed to
     * register.setPublicPhoto. It is also serialized into the picker route so the picker opens
     * with the current selection.
     */
    val publicPhotos = mutableListOf<GalleryModel>()

    /**
     * This same list instance is the adapter's data, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private val photoList = mutableListOf<String>()
    private lateinit var photoAdapter: RegisterPhotoOwdAdapter

    /**
     * Holds the upload id for the current first photo; null means Next must upload again before
     * advancing.
     */
    private var attachId: String? = null
    private val isAndroidQ by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Keeps the page-view event in onResume to one log per fragment instance.
     */
    private var isFirst = false
    override val layoutResId: Int
        get() = R.layout.frg_register_owd_upload_photo

    /**
     * Registering first lets picker events reach onEvent. nextEnable runs last, so with an empty
     * list (0 < 1) Next starts disabled.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        initPhotoList()
        initListener()
        nextEnable()
    }

    private fun initListener() {
        btnNext.click {
            val params = mapOf("photos number" to photoList.size.toString())
            AnalysisHelper.logEvent("SignUp_5_Upload_photo_Page_Open", params)
            AnalysisHelper.logEvent("RegisterStep_Fiifth_Complete")
            // There are three outcomes: with no image the picker opens, with an image but no
            // cached id an upload runs, and otherwise the cached id is reused without uploading
            // again.
            if (imagePath.isNullOrEmpty()) {
                // 没有选图片，去选择图片
                jumpAddPhoto(false)
            } else if (attachId == null) {
                uploadFile()
            } else {
                putRegisterParameter("user[avatar]" to attachId!!)
                register?.onNextStep()
            }
        }
        ivAddPhoto.click {
            jumpAddPhoto()
        }
    }

    private fun initPhotoList() {
        // Three columns, with position 0 spanning 2x2 so the avatar photo is the large tile; every
        // other item takes one cell.
        val layoutManager = SpannedGridLayoutManager(
            requireContext(),
            { position ->
                if (position == 0) {
                    SpannedGridLayoutManager.SpanInfo(2, 2)
                } else {
                    SpannedGridLayoutManager.SpanInfo(1, 1)
                }
            },
            columnCount = 3,
            itemHeightRatio = 1f
        )

        rvEditProfilePhoto.layoutManager = layoutManager
        photoAdapter = RegisterPhotoOwdAdapter(
            requireContext(),
            photoList,
            onItemClickListener = {
                if (it >= publicPhotos.size) {
                    // 弹出图片选择器
                    jumpAddPhoto()
                }
            }, onDeleteClickListener = {
                if (it == 0) {
                    // Deleting index 0 changes the avatar, so the cached id is dropped. Both lists
                    // are removed at the same index to stay aligned.
                    attachId = null
                }
                photoList.removeAt(it)
                publicPhotos.removeAt(it)
                updateRecyclerView()
                nextEnable()
            }, onUpdateClickListener = {
                jumpAddPhoto(true)
            }
        )
        photoAdapter.setOnActionListener(object :
            RegisterPhotoOwdAdapter.OnActionListener {
            override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                // Any move that touches position 0 changes which photo is first, so the upload id
                // is no longer valid.
                if (fromPosition == 0 || toPosition == 0) {
                    attachId = null
                }
                // 更新数据集
                moveItemAdapter(photoList, fromPosition, toPosition)
                moveItem(publicPhotos, fromPosition, toPosition)
                photoAdapter.notifyDataSetChanged()
            }
        })
        rvEditProfilePhoto.adapter = photoAdapter

        // Drag gestures are handled by this callback and reported back through onItemMoved.
        val callback = ManagePhotoItemTouchHelperCallback(photoAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rvEditProfilePhoto)
    }

    // 支持移动列表项
    private fun moveItemAdapter(list: MutableList<String>, fromIndex: Int, toIndex: Int) {
        // 校验源和目标索引有效性
        val validFroMIndex = fromIndex.coerceAtMost(list.size)
        // The item is removed and then inserted at toIndex; for example [A,B,C] with from 0 and to
        // 2 gives [B,C] and then [B,C,A], since add accepts an index equal to the size.
        val validToIndex = toIndex.coerceAtMost(list.size)
        if (validToIndex >= 0 && validToIndex - 1 <= list.size) {
            val movedItem = list.removeAt(validFroMIndex)
            list.add(validToIndex, movedItem)
        }
    }

    private fun moveItem(list: MutableList<GalleryModel>, fromIndex: Int, toIndex: Int) {
        // 校验源和目标索引有效性
        val validFroMIndex = fromIndex.coerceAtMost(list.size)
        // The same remove-then-insert as moveItemAdapter, applied to the models so both lists end
        // in the same order.
        val validToIndex = toIndex.coerceAtMost(list.size)
        if (validToIndex >= 0 && validToIndex - 1 <= list.size) {
            val movedItem = list.removeAt(validFroMIndex)
            list.add(validToIndex, movedItem)
        }
    }

    private fun uploadFile() {
        // Only the first photo is uploaded. With an empty list or a null path nothing happens and
        // no message is shown.
        if (publicPhotos.size > 0) {
            val imagePath = publicPhotos[0].path
            imagePath?.let { path ->
                if (path.startsWith("http")) {
                    uploadPhoto(null, path)
                } else {
                    ImageCompressorUtils.compressByCompressor(
                        path,
                        object : ImageCompressorUtils.Callback<File> {
                            override fun onStart() {}

                            override fun onSuccess(result: File) {
                                result?.let { uploadPhoto(it) }
                            }

                            override fun onError(throwable: Throwable?) {
                                ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                            }
                        })
                }
            }
        }
    }

    private fun uploadPhoto(file: File?, urlPath: String? = null) {
        // The multipart form carries either a "file" part named IMG_ plus the current millis, or
        // the fields "isUrl"=1 and "url".
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val requestBody: RequestBody =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())

            builder.addFormDataPart(
                "file",
                "IMG_" + System.currentTimeMillis(),
                requestBody
            )
        } else if (urlPath != null) {
            builder.addFormDataPart("isUrl", "1")
            builder.addFormDataPart("url", urlPath)
        }
        // The request runs on the IO thread, and its result is delivered on the main thread with
        // the loading state shown.
        ApiService.api.uploadFile(builder.build()
            .parts)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.isNotEmpty()) {
                    // The first result's id becomes the avatar, and drop(1) passes every other
                    // photo on as a public photo before advancing.
                    attachId = it[0].attachId
                    putRegisterParameter("user[avatar]" to attachId!!)
                    register?.setPublicPhoto(publicPhotos.drop(1).toMutableList())
                    register?.onNextStep()
                } else {
                    // With an empty result the loading state is cleared, the failure is shown and
                    // the page stays, so Next can be tapped again.
                    dismissLoading()
                    ToastUtils.textToast(com.ralrofen.common.R.string.label_upload_failed)
                }

                // Logged after either branch, so both outcomes are recorded under the same event.
                val params = mapOf("Result" to if (it.isNotEmpty()) "Success" else "Failed")
                AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch", params)
            },
                {
                    // On error attachId stays null, so the next tap on Next retries the upload.
                    ToastUtils.textToast(it.message)
                    val params = mapOf("Result" to "Failed")
                    AnalysisHelper.logEvent("SignUp_5_Upload_photo_Continue_Touch", params)
                }))
    }


    // 最少上传1张照片
    companion object {
        const val MIN_PHOTO_COUNT = 1

        // 展示在界面上的图片数量
        const val SHOW_PHOTO_COUNT = 6
    }

    /**
     * The threshold that nextEnable compares photoList.size against.
     */
    private var minUploadPhoto = MIN_PHOTO_COUNT

    private fun jumpAddPhoto(isUpdate: Boolean = false) {
        UploadPhotoBetterTipsDialog(requireContext(), {
            PermissionHelper.requestByPhoto(requireActivity()) {
                // Replace mode allows a single pick, which onEvent writes into slot 0; otherwise
                // up to SHOW_PHOTO_COUNT photos can be picked.
                val selectSize = if (isUpdate) 1 else SHOW_PHOTO_COUNT
                go("/common/addPhoto") {
                    // One crop resource flag switches on both the edit option and the face-rect
                    // option.
                    val isEditPhoto = boolean(com.ralrofen.common.R.bool.need_photo_crop)
                    withBoolean("support_edit", isEditPhoto)
                    withBoolean("edit_face_rect", isEditPhoto)
                    withBoolean("support_mutable", true)
                    withInt("max_selected_size", selectSize)
                    if (isUpdate) {
                        withBoolean("is_update_photo", true)
                    } else {
                        withString(
                            "select_photos",
                            JsonUtil.toJson(publicPhotos)
                        )
                    }
                }
            }
        }, true).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            // Captured before the lists are cleared so that an avatar change can be detected after
            // the loop.
            val oldFirst = photoList.firstOrNull()
            // A normal selection replaces both lists wholesale. Replace mode keeps them and
            // overwrites index 0.
            if (!event.isUpdatePhoto) {
                photoList.clear()
                publicPhotos.clear()
            }
            event.photos.forEach {
                // 兼容Android Q
                var truePath = it.truePath

                // 有裁剪了
                if ((it.hasCrop || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) && !TextUtils.isEmpty(
                        it.path
                    )
                ) {
                    truePath = it.path
                }

                if (truePath != imagePath) {
                    // 如果换了图片，那么这张图片id也不存在了
                    attachId = null
                }

                // Assigned once per photo, so after the loop this holds the last photo's path.
                imagePath = truePath

                // 文件路径为空，说明没有选成功，不管他
                if (!imagePath.isNullOrEmpty()) {

                    var imageUri = if (imagePath!!.startsWith("http")) {
                        imagePath
                    } else {
                        // On API 29 scoped storage the path is parsed directly as a URI; otherwise
                        // the path is wrapped as a file URI.
                        if (isAndroidQ && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                            Uri.parse(imagePath)
                        } else {
                            Uri.fromFile(File(imagePath!!))
                        }
                    }

                    if (!event.isUpdatePhoto) {
                        photoList.add(imageUri.toString())
                        publicPhotos.add(it)
                    } else {
                        photoList[0] = imageUri.toString()
                        publicPhotos[0] = it
                    }
                }
            }
            if (photoList.firstOrNull() != oldFirst) {
                attachId = null
            }
            nextEnable()
            updateRecyclerView()
        }
    }

    private fun nextEnable()  {
        // With MIN_PHOTO_COUNT at 1, Next becomes enabled as soon as one photo is present.
        btnNext.isEnabled = photoList.size >= minUploadPhoto
    }

    private fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
        // Shows the grid when there are photos and the standalone add button when there are none.
        if (photoList.size > 0) {
            rvEditProfilePhoto.visible()
            ivAddPhoto.gone()
        } else {
            rvEditProfilePhoto.gone()
            ivAddPhoto.visible()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // The event is logged only the first time, even though onResume runs again whenever the
        // page returns.
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fifth_Page_View")
        }
    }
}
