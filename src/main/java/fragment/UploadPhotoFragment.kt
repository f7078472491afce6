/*
 * Shows a card that invites the user to upload a public photo, then turns the picker's result into
 * an upload. initView builds the tip text, warns when the album is full, and wires the button and
 * the image to open /common/addPhoto with a tagged request. The picker answers through EventBus.
 * The subscriber accepts only events that carry the same photo type and origin key, and passes
 * their photos to UploadPhotoService.
 */
package fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.spark.R
import com.ralrofen.user.service.UploadPhotoService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

class UploadPhotoFragment : BaseFragment() {

    //上传按钮相关
    private val uploadButton by bind<Button>(R.id.upload_photo_bottom)
    private val uploadDesTv by bind<TextView>(R.id.upload_des_tv)
    private val uploadTips by bind<TextView>(R.id.upload_des_tv_note)
    private val uploadImage by bind<ThemeImageView>(R.id.upload_btn)

    private var publicPhotos: List<PhotoEntity> = ArrayList()//公开照片

    override fun getLayoutResId(): Int {
        return R.layout.item_card_upload_photo
    }

    override fun initView(root: View) {
        // Registered here so onSelectedMutableEvent receives the picker's result. It is
        // unregistered in onDestroy, which is tied to the fragment rather than to its view.
        EventBusHelper.register(this)
        val spColor = color(com.ralrofen.common.R.color.text_theme)
        // The tip has three pieces: a plain lead-in, the service agreement label, and a closing
        // sentence. The label is a span in the theme text color that opens the agreement page in
        // the phone browser when tapped.
        uploadTips.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.Upload_a_photo_to_get_start3), false)
            addText(string(com.ralrofen.common.R.string.label_service_agreement),true) {
                config(spColor, true, false) {
                    jumpPhoneBrowser(requireContext(), "https://www.site.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url), string(com.ralrofen.common.R.string.label_service_agreement))
                }
            }
            addText(string(com.ralrofen.common.R.string.Upload_a_photo_to_get_start4), true)
        }

        val user = UserManager.getInstance().user
        // Needs a logged-in user with a non-null photo list. A null user or list throws here,
        // before any click is wired.
        publicPhotos = user?.photos!!

        // With a limit of 6 and 6 photos, 6 - 6 = 0 < 1, so the toast shows. It only informs; the
        // upload clicks below are still wired.
        if (int(com.ralrofen.common.R.integer.private_album_num) - publicPhotos.size < 1) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.no_more_has_max))
        }

        // Both views open the picker from the permission helper's callback. The analytics event is
        // logged on every click, outside that callback.
        arrayOf<View>(uploadButton, uploadImage).clicks {
            PermissionHelper.requestByPhoto(requireContext()) {
                // photo_type 1 and the add_photo_open_from_key value tag this request.
                // onSelectedMutableEvent checks both, so changing one side means changing the
                // other.
                go("/common/addPhoto") {
                    withBoolean("text_show", false)
                    withBoolean("support_mutable", true)
                    withBoolean("support_edit", boolean(com.ralrofen.common.R.bool.need_photo_crop))
                    withBoolean("show_bottom_tip", true)
                    withBoolean("edit_need_caption", true)
                    withInt("photo_type", 1)
                    withString("add_photo_open_from_key","add_photo_from_spark_page")
                }
            }

            AnalysisHelper.logEvent("Discover_Spark_Upload_Photo")
        }


        uploadButton.keepOriginTextSize(14F)
        uploadDesTv.keepOriginTextSize(15F)
        uploadTips.keepOriginTextSize(15F)

    }

    /** The photo picked and cropped from this card's /common/addPhoto is uploaded to the public album. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        // EventBus delivers this event to every registered subscriber, so this check keeps only
        // results of this card's own request.
        if (event.photoType == 1 && event.openFrom == "add_photo_from_spark_page") {
            val intent = Intent(requireContext(), UploadPhotoService::class.java)
            // The photo list reaches the service as one JSON string extra.
            intent.putExtra("photoList", Gson().toJson(event.photos))
            intent.putExtra("type", event.photoType)
            intent.putExtra("open_from", event.openFrom)
            intent.putExtra("statePopup", false)
            intent.putExtra("showError", false)
            // A null or empty caption leaves the extra out entirely.
            if (event.about != null && event.about!!.isNotEmpty()) {
                intent.putExtra("PHOTO_CAPTION", event.about)
            }
            requireContext().startService(intent)
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
