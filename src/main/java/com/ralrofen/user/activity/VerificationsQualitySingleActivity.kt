/*
 * Collects a title, optional details, an optional link and one to three photos to apply for one
 * verification category, picked by an int intent extra. The labels, hints and which fields appear
 * come from a bundled JSON asset entry whose categoryId matches that extra. Every edit re-runs
 * checkContent, which gates the confirm button. Confirm compresses and uploads the photos, then
 * sends the form with the returned attachment ids, posts an event and finishes. The photos list is
 * shared by the adapter, counters and uploads, and is kept with a trailing placeholder entry that
 * each of them filters out or subtracts.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.QualitySingleEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.clickable
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter
import com.ralrofen.user.entity.QualitySingleConfig
import com.ralrofen.common.R as CommonR

class VerificationsQualitySingleActivity : BaseActivity() {
  companion object {
    /**
     * Intent extra key; initTitle handles values 1 to 4, and a missing extra leaves -1, which gets
     * no toolbar title and matches no config entry.
     */
    const val QUALITY_SINGLE_TYPE = "QUALITY_SINGLE_TYPE"
  }

  private val tvActionbarTitle by bind<TextView>(R.id.tv_actionbar_title)
  private val tvQualityTitle by bind<TextView>(R.id.tv_quality_title)
  private val tvQualityContent by bind<TextView>(R.id.tv_quality_content)
  private val etQualityTitle by bind<EditText>(R.id.et_quality_title)
  private val etQualityContent by bind<EditText>(R.id.et_quality_content)
  private val tvQualityPhoto by bind<TextView>(R.id.tv_quality_photo)
  private val tvQualityPhotoDesc by bind<TextView>(R.id.tv_quality_photo_desc)
  private val rvQualityPhoto by bind<RecyclerView>(R.id.rv_quality_photo)
  private val tvQualityLink by bind<TextView>(R.id.tv_quality_link)
  private val etQualityLink by bind<EditText>(R.id.et_quality_link)
  private val tvConfirm by bind<TextView>(R.id.tv_confirm)
  private val tvLinkError by bind<TextView>(R.id.tvLinkError)
  private val scrollView by bind<NestedScrollView>(R.id.scrollView)
  private val tvNote by bind<TextView>(R.id.tv_note)
  /**
   * The last entry is normally the placeholder, so the real photo count is size - 1 wherever the
   * counter label is refreshed.
   */
  private val photos = mutableListOf<AssetEntity>()
  private val photoAdapter = GalleryAdapter(3, true)

  private var qualitySingleType = -1
  /**
   * Format pattern with a %s slot for the photo count; it stays empty when no config entry
   * matches.
   */
  private var photoCountDesc = ""

  override fun getLayoutId(): Int = R.layout.activity_verifications_quality_single

  override fun initView() {
    // Read first, because initTitle and initDescText both branch on it.
    qualitySingleType = intent.getIntExtra(QUALITY_SINGLE_TYPE, -1)
    toolbar.left(CommonR.drawable.icon_back).click { showDiscardDialog() }
    val title = initTitle()
    // Type 1 returns null and writes into tvActionbarTitle instead, so the toolbar centre stays
    // unset.
    title?.let { toolbar.center(string(it)) }
    initDescText()
    // Trailing placeholder cell that opens the gallery
    photos.add(AssetEntity("photo_placeHolder"))
    rvQualityPhoto.addGridItemDecoration(8.dp2Px(), 8.dp2Px(), includeEdge = false, drawTop = true)
    rvQualityPhoto.layoutManager = GridLayoutManager(this, 3)
    photoAdapter.setList(photos)
    // Any cell tap opens the gallery; existing picks are passed in, so tapping a photo re-opens
    // the selection rather than a viewer.
    photoAdapter.setItemClick {
      jumpAddPhoto()
    }
    photoAdapter.setDeleteClick {
      deletePhoto(it)
    }
    rvQualityPhoto.adapter = photoAdapter
    tvConfirm.click {
      startAdvancedVerify()
    }
  }

  /**
   * Maps the category to a string resource; type 4 also builds the note text, and any other value
   * returns null.
   */
  private fun initTitle(): Int? {
    var title: Int? = null
    when (qualitySingleType) {
      1 -> {
        tvActionbarTitle.visible()
        tvActionbarTitle.setText(R.string.label_quality_single_professional_licenses)
      }
      2 -> {
        title = R.string.label_quality_single_work_experience
      }
      3 -> {
        title = R.string.label_quality_single_academic_degree
      }
      4 -> {
        initNoteContent()
        title = R.string.label_quality_single_credit_score
      }
    }
    return title
  }

  private fun initDescText() {
    // Read through the application context; use closes the reader after the whole file is read.
    val ins = BaseApplication.gContext.assets.open("quality_single_text.json")
    val content = ins.bufferedReader().use {
      it.readText()
    }
    val type = object : TypeToken<List<QualitySingleConfig>>() {}.type
    val configs = JsonUtil.fromJson<List<QualitySingleConfig>>(
      content, type
    )
    // Only the first entry with a matching categoryId is used; if parsing yields null or nothing
    // matches, no labels are set and no field listeners are attached.
    configs.orEmpty().firstOrNull { it.categoryId == qualitySingleType }?.let {
      tvQualityTitle.text = it.titleName
      etQualityTitle.hint = it.titleHint
      // Passes minCount 1 and maxCount 40 to wrapperContent, with a callback that revalidates the
      // form and returns true.
      etQualityTitle.wrapperContent(this, {
        minCount = 1
        maxCount = 40
      }, {
        checkContent()
        true
      })
      etQualityTitle.fixScrollClash()
      if (it.contentName.isNullOrEmpty()) {
        tvQualityContent.gone()
      } else {
        tvQualityContent.visible()
        tvQualityContent.text = it.contentName
      }
      if (it.contentHint.isNullOrEmpty()) {
        etQualityContent.gone()
      } else {
        etQualityContent.visible()
        etQualityContent.hint = it.contentHint
        etQualityContent.wrapperContent(this, {
          minCount = 1
          maxCount = 100
        }, {
          checkContent()
          true
        })
        etQualityContent.fixScrollClash()
      }
      // For a photoTitle of "Photos" the pattern is "Photos (%s/3)", shown at first as "Photos
      // (0/3)".
      photoCountDesc = "${it.photoTitle} (%s/3)"
      tvQualityPhoto.text = String.format(photoCountDesc, 0)
      if (it.photoDesc.isNullOrEmpty()) {
        tvQualityPhotoDesc.gone()
      } else {
        tvQualityPhotoDesc.visible()
        tvQualityPhotoDesc.text = it.photoDesc
      }
      // Without a link title the field stays hidden, checkContent treats it as valid, and
      // requestAdvancedVerify leaves it out.
      if (it.linkTitle.isNullOrEmpty()) {
        tvQualityLink.gone()
        etQualityLink.gone()
      } else {
        tvQualityLink.visible()
        etQualityLink.visible()
        tvQualityLink.text = it.linkTitle
        etQualityLink.hint = it.linkHint
        etQualityLink.addTextChangedListener(object : TextWatcher {

          override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
          ) {

          }

          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
          }

          override fun afterTextChanged(s: Editable?) {
            checkContent()
          }

        })
      }
      // When the keyboard opens while the link field has focus, the page scrolls to the bottom
      // after 200 ms; the hide callback does nothing.
      SoftKeyBoardListener(this, {
        if (etQualityLink.isFocused) {
          LifecycleHandler(this).postDelayed({
            scrollView.fullScroll(View.FOCUS_DOWN)
          }, 200)
        }
      }, {})
      // Font scales above 1.25 double both edit box heights, from 120 dp to 240 dp.
      if (UserManager.getInstance().userSetFontScale > 1.25f) {
        etQualityTitle.layoutParams.height = 240.dp2Px()
        etQualityContent.layoutParams.height = 240.dp2Px()
      } else {
        etQualityTitle.layoutParams.height = 120.dp2Px()
        etQualityContent.layoutParams.height = 120.dp2Px()
      }
    }
  }

  private fun checkContent() {
    // A hidden details field passes; a visible one needs non-blank text.
    val checkContext = !etQualityContent.isVisible || etQualityContent.text.trim().isNotEmpty()
    val checkUrl = if (etQualityLink.isVisible) {
      etQualityLink.text.trim().toString().run {
        if (isEmpty()) {
          true
        } else {
          URLUtil.isNetworkUrl(this)
        }
      }
    } else {
      true
    }
    if (checkUrl) {
      tvLinkError.gone()
    } else {
      tvLinkError.visible()
    }
    // Confirm needs a non-blank title, both checks above, and at least one entry that is not the
    // placeholder.
    val enable = etQualityTitle.text.trim().isNotEmpty() &&
        checkContext &&
        checkUrl &&
        photos.any { it.path != "photo_placeHolder" }
    tvConfirm.isEnabled = enable
    tvConfirm.setTextColor(
      if (enable) {
        color(this, CommonR.color.text_theme)
      } else {
        color(this, CommonR.color.button_disable_bg)
      }
    )
  }

  /**
   * The loading indicator stays up through the upload and the form request and is dismissed only
   * when one of them ends.
   */
  private fun startAdvancedVerify() {
    showLoading()
    val photoPaths = photos.filterNot { it.path == "photo_placeHolder" }.map { it.path }
    // The compressed photos go into a multipart builder with a "protect" part set to "1" before
    // the upload.
    CompressorPhoto().startByBody(this, photoPaths) { builder ->
      builder.addFormDataPart("protect", "1")
      ApiService.api.uploadFile(builder.build().parts)
          .compose(RxUtil.ioMain())
          .subscribe(HttpResultSubscriber(this, {
            // joinToString uses ", ", so attach ids a and b are sent as "a, b".
            requestAdvancedVerify(it.joinToString { entity -> entity.attachId })
          }, {
            dismissLoading()
            ToastUtils.textToast(it.message)
          }))
    }
  }

  /**
   * Hidden details and link fields are left out of the form; the category is sent as its decimal
   * string.
   */
  private fun requestAdvancedVerify(urls: String) {
    val map = mutableMapOf<String, String>().apply {
      put("data[proofAttachIds]", urls)
      put("data[verifyDescr]", etQualityTitle.text.trim().toString())
      if (etQualityContent.isVisible) {
        put("data[verifyDetails]", etQualityContent.text.trim().toString())
      }
      if (etQualityLink.isVisible) {
        put("data[linkedinUrl]", etQualityLink.text.trim().toString())
      }
      put("data[verifyType]", qualitySingleType.toString())
    }
    ApiService.api.applyAdvancedVerify(map)
        .compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(onNext = {
          EventBusHelper.post(QualitySingleEvent(qualitySingleType, 0))
          dismissLoading()
          finish()
        }, onError = {
          dismissLoading()
          ToastUtils.textToast(it.message)
        }))
  }

  /**
   * Asks for confirmation, then removes the photo from both the adapter and the list and refreshes
   * the counter and validation.
   */
  private fun deletePhoto(item: AssetEntity) {
    CustomAlertDialog(
      context = this,
      content = string(CommonR.string.post_delete_photo_tips),
      leftText = string(CommonR.string.label_cancel),
      rightText = string(CommonR.string.label_yes),
      rightAction = {
        photoAdapter.remove(item)
        photos.remove(item)
        tvQualityPhoto.text = String.format(photoCountDesc, photos.size - 1)
        checkContent()
      }
    ).show()
  }

  /**
   * Opens the gallery once the photo permission is granted; request code 10001 is matched in
   * onActivityResult.
   */
  private fun jumpAddPhoto() {
    PermissionHelper.requestByPhoto(this) {
      go("/common/gallery", this, 10001) {
        withBoolean("text_show", false)
        withBoolean("show_bottom_tip", false)
        withInt("max_selected_size", 3)
        // The current real picks are passed in so the gallery starts with them selected, within
        // the limit of 3.
        val assets = photos.filterNot { it.path == "photo_placeHolder" }
        withParcelableArrayList("selected_assets", ArrayList(assets))
        withIntegerArrayList("select_type", arrayListOf(1))
        withBoolean("trimmable", true)
      }
    }
  }

  /**
   * The list is replaced only when the result is non-empty and its first asset has type 1;
   * otherwise the photos stay and only the label and validation refresh.
   */
  private fun handelResult(data: Intent?) {
    val assets = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
    if (!assets.isNullOrEmpty() && assets[0].type == 1) {
      photos.clear()
      photos.add(AssetEntity("photo_placeHolder"))
      // After clear and add, lastIndex is 0, so the assets go in front of the placeholder: two
      // picks give [a, b, placeholder] and the label reads 2/3.
      photos.addAll(photos.lastIndex, assets)
      photoAdapter.setList(photos)
    }
    tvQualityPhoto.text = String.format(photoCountDesc, photos.size - 1)
    checkContent()
  }

  /**
   * The toolbar back icon and the system back button both open this dialog, so leaving without
   * submitting needs an explicit choice.
   */
  private fun showDiscardDialog() {
    CustomAlertDialog(
      context = this,
      title = "ARE YOU SURE YOU WANT TO QUIT?",
      content = "You're almost there! lf you stop now, you won't be certified and will have to start the process all over again later.",
      leftText = "CANCEL",
      rightText = "EXIT ANYWAY",
      leftAction = {},
      rightAction = {
        finish()
      }
    ).show()
  }

  /**
   * super is not called, so back finishes the screen only through the dialog's right action.
   */
  override fun onBackPressed() {
    showDiscardDialog()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results with another code, or a cancelled gallery, leave the photos as they are.
    if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
      handelResult(data)
    }
  }

  /**
   * Called only for type 4; LinkMovementMethod lets the clickable spans receive taps.
   */
  private fun initNoteContent() {
    tvNote.movementMethod = LinkMovementMethod.getInstance()
    tvNote.text = buildSpannedString {
      append(string(R.string.new_tips_info_verify_id_1, string(CommonR.string.setting_about_copyRight_since)))
      append(" ")
      // The privacy policy span opens the phone browser at a URL built from a fixed base and a
      // string resource path.
      clickable(string(CommonR.string.label_privacy_policy), underline = false) {
        jumpPhoneBrowser(
          this@VerificationsQualitySingleActivity,
          "https://www.dating-app.example/${string(CommonR.string.privacyPolicy_url)}",
          string(CommonR.string.label_privacy_policy)
        )
      }
      append(" and ")
      // The second span opens an in-app settings route instead of a web page.
      clickable(string(CommonR.string.privacyPolicy_title), underline = false) {
        go("/setting/privacy_safe_guarder")
      }
      append(".\n")
    }
  }
}
