/*
 * Lets the user pick up to three proof images, preview a sample image and upload the chosen photos
 * during certification. The photos list holds the picked assets plus one trailing placeholder
 * entry, and the adapter, the gallery request, the counter text and the upload all work from it.
 * The gallery result arrives in onActivityResult under request code 10001, which rebuilds the list
 * and refreshes the counter and button. The upload compresses the real photos, sends them, and
 * passes the joined attach ids to the host activity through callback.
 */
package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.dialog.PreviewPhotoDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.router.with
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R
import com.ralrofen.user.activity.CertifiedActivity
import com.ralrofen.user.activity.CertifiedCallback
import com.ralrofen.user.adapter.GalleryAdapter

/**
 * Drives the proof-image upload step and reports its result to the hosting certification activity.
 */
class VerifyBillFragment : BaseFragment() {
    companion object {
        private const val INCOME_VERIFY_IMAGE_MAX_COUNT = 3
    }

    override fun getLayoutResId(): Int = R.layout.fragment_verify_bill
    /**
     * Set in onAttach only when the host is a CertifiedActivity; while it stays null a successful
     * upload is not forwarded anywhere.
     */
    var callback: CertifiedCallback? = null
    private val ivVerifyPicture: ImageView by bind(R.id.ivVerifyPicture)
    private val rvVerifyIncome: RecyclerView by bind(R.id.rv_verify_income_image)
    private val tvNoteStr: TextView by bind(R.id.tv_note)
    private val tvUploadTips: TextView by bind(R.id.tv_upload_pic)
    private val tvPhotoCount: TextView by bind(R.id.tv_pic_count)
    private val btnContinue: Button by bind(R.id.btn_continue)
    private val groupMillionTips: Group by bind(R.id.group_million_tip)
    /**
     * Shared with photoAdapter through setList; any entry whose path is "photo_placeHolder" is the
     * add-photo slot and is excluded from counting, preselection and upload.
     */
    var photos: MutableList<AssetEntity> = mutableListOf<AssetEntity>()
    private var photoAdapter = GalleryAdapter(INCOME_VERIFY_IMAGE_MAX_COUNT, true)
    override fun initView(root: View) {
        // This must run before initTips, which branches on verifyType; a missing argument leaves
        // -1.
        verifyType = arguments?.getInt("Income_Verify_Type",-1)?:-1
        ivVerifyPicture.click {
            PreviewPhotoDialog(requireContext(), resPhotoId = com.ralrofen.common.R.drawable.income_simple).show()
        }
        btnContinue.click {
            uploadIncomePhoto()
        }
        initTips()
        initPhotos()
        initNote()
    }

    private var verifyType = -1
    private fun initTips() {
        // Type 3 shows the identity label; every other value, including -1, shows the tips group
        // instead.
        if (verifyType == 3){
            tvUploadTips.visible()
            tvUploadTips.text = string(R.string.label_identity)
        }else{
            groupMillionTips.visible()
        }
    }

    /**
     * Opens the gallery only after the photo permission request succeeds.
     */
    private fun toPhoto() {
        PermissionHelper.requestByPhoto(requireContext()) {
            val postcard = ARouter.getInstance().build("/common/gallery")
                .with {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    withBoolean("review_show", false)
                    withInt("max_selected_size", INCOME_VERIFY_IMAGE_MAX_COUNT)
                    // Passes the real photos already chosen so the gallery can show them as
                    // selected; the placeholder is filtered out.
                    val selectedAssets = ArrayList<AssetEntity>()
                    photos.forEach {
                        if (it.path != "photo_placeHolder") {
                            selectedAssets.add(it)
                        }
                    }
                    withParcelableArrayList("selected_assets", selectedAssets)
                    withIntegerArrayList(
                        "select_type",
                        arrayListOf(1)
                    )
                }
            // The same request code is checked in onActivityResult to pick up the selection.
            fragmentNavigation(postcard, 10001)
        }
    }


    private fun initPhotos() {
        // Seeds the list with the placeholder so the grid starts with one tappable add slot.
        photos.add(AssetEntity("photo_placeHolder"))

        // 设置Grid布局，每行3个
        rvVerifyIncome.apply {
            addGridItemDecoration(dp2Px(8), dp2Px(8), false, false, true)
            layoutManager = GridLayoutManager(activity, INCOME_VERIFY_IMAGE_MAX_COUNT)
            photoAdapter.apply {
                setList(photos)
                setItemClick {
                    toPhoto()
                }
                // Removes the entry from the adapter and from photos, then recounts so the counter
                // and button stay in step with the grid.
                setDeleteClick {
                    remove(it)
                    photos.remove(it)
                    verifyInfo()
                }
            }
            adapter = photoAdapter
        }
        // Sets a three-column grid and the adapter again; the decoration is added here only when
        // the view has none.
        rvVerifyIncome.apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = photoAdapter
            if (itemDecorationCount == 0) addGridItemDecoration(dp2Px(5),dp2Px(5))
        }
    }

    private fun handleIncomeImage(){

        Glide.with(this)
            .asBitmap()
            .load(com.ralrofen.common.R.drawable.income_simple)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Integer division comes first, so a 1080-pixel-wide screen gives 1080/5 =
                    // 216, times 3 = 648 pixels.
                    val height = ScreenUtil.getScreenWidth()/5*3
                    // Crops 4 pixels from the left and top and 8 from the total width; the source
                    // must be at least 4 plus height pixels tall for this crop to fit.
                    val bitmap = Bitmap.createBitmap(resource,4,4,resource.width-8,height)
                    val canvas = Canvas(bitmap)
                    val rect = RectF().apply {
                        left = 0f
                        right = bitmap.width.toFloat()
                        top = 0f
                        bottom = bitmap.height.toFloat()
                    }
                    val paint = Paint().apply {
                        color  = Color.BLACK
                        isAntiAlias = true
                        strokeWidth = 2f
                        style = Paint.Style.STROKE
                    }
                    // Draws a 2-pixel black rounded outline with 20-pixel corners around the whole
                    // cropped image.
                    val rx = 20f
                    val ry = 20f
                    canvas.drawRoundRect(rect,rx,ry,paint)
                    ivVerifyPicture.setImageBitmap(bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })


    }

    /**
     * Counts assume exactly one placeholder is in photos, so two real photos give size 3 and the
     * text shows 2/3.
     */
    private fun verifyInfo() {
        // 更新已选择图片数量的提示
        tvPhotoCount.text = "Upload Proof of Net Assets* (${photos.size-1}/3)"
        // 如果至少添加了一张真实图片，按钮可用；只有占位图则不可用
        val hasRealPhoto = photos.filter { it.path != "photo_placeHolder" }.isNotEmpty()
        // The button is enabled only when at least one real photo exists, and its text color
        // follows that state.
        btnContinue.apply {
            isEnabled = hasRealPhoto
            setTextColor(if (hasRealPhoto) color(com.ralrofen.common.R.color.text_theme) else color(com.ralrofen.common.R.color.button_disable_bg))
        }
    }



    /**
     * Only non-placeholder paths are compressed; the builder's multipart parts are uploaded on an
     * IO thread and observed on the main thread.
     */
    private fun uploadIncomePhoto() {
        showLoading()
        val compressor = CompressorPhoto()
        compressor.startByBody(this, photos.filter { it.path != "photo_placeHolder" }.map { it.path }) { builder ->
            ApiService.api.uploadFile(builder.build().parts)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<List<PhotoEntity>>(
                    next = {
                        val attachId = it.joinToString { it -> it.attachId }
                        callback?.incomeInfoSuccess(attachId)
                    },
                    error = { it ->
                        ToastUtils.textToast(it.message)
                        dismissLoading()
                    }))
        }
    }
    private fun initNote() {
        val greenColor = color(com.ralrofen.common.R.color.text_theme)
        tvNoteStr.buildSpannableString {
            addText("NOTE:\n", false)
            addText(
                string(
                    R.string.new_tips_info_verify_id_1,
                    string(com.ralrofen.common.R.string.setting_about_copyRight_since)
                ),
                false
            )
            addText(string(com.ralrofen.common.R.string.setting_title_policy), true) {
                config(greenColor, true, false) {
                    requireContext().jumpPhoneBrowser(
                        "https://www.verify-portal.example/" + string(
                            com.ralrofen.common.R.string.privacyPolicy_url
                        ),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
            addText("and", true)
            addText(string(com.ralrofen.common.R.string.privacyPolicy_title), true) {
                config(greenColor, true, false) {
                    go("/setting/privacy_safe_guarder")
                }
            }
            addText(".", false)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or foreign result is ignored entirely, including the counter refresh.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            val selectMedia = bundle?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!selectMedia.isNullOrEmpty()){
                // Only type 1 rebuilds the list; any other type leaves photos as they were but
                // still refreshes the counter.
                when (selectMedia.first().type) {
                    1 -> {
                        photos.clear()
                        photos.add(AssetEntity("photo_placeHolder"))
                        // After clear and re-adding the placeholder, lastIndex is 0, so the
                        // selection is inserted in front of it; picking a and b yields a, b,
                        // placeholder.
                        photos.addAll(photos.lastIndex,selectMedia)
                        photoAdapter.setList(photos)
                    }
                }
            }
            verifyInfo()
        }
    }

    /**
     * Takes the host as the callback only when it is a CertifiedActivity, so attaching elsewhere
     * keeps the upload result local.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CertifiedActivity){
            callback = context
        }
    }
}
