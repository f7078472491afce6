package com.ralrofen.user.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.gone
import com.ralrofen.user.R
import com.ralrofen.user.fragment.VerifyIdInfoFragment

/** The steps of the income certification (CertifiedActivity): the ID page, then the proof page. */
interface CertifiedCallback {
    fun idInfoSuccess(attachId: String, firstName: String, lastName: String)
    fun incomeInfoSuccess(attachIds: String)
}

/** The inputs whose keyboard closes when the user touches elsewhere. */
val VerifyIdInfoFragment.hideKeyBordInput: List<View> get() = getHideKeyBordInput()

/** The gesture video also needs the camera and the microphone, asked for with storage. */
internal val VerifyIdByVideoGuideActivity.storagePermissionResult: MutableList<String>.() -> Unit
    get() = { add(Manifest.permission.CAMERA); add(Manifest.permission.RECORD_AUDIO) }

/** With photo access granted: picks a profile photo, which comes back as photo type 700. */
internal val VerifyIdByVideoGuideActivity.photoPermissionGranted: () -> Unit
    get() = {
        go("/common/addPhoto") {
            withBoolean("support_mutable", true)
            withInt("photo_type", 700)
            withString("add_photo_open_from_key", "PHOTO_OPEN_FROM_VERIFY_GUIDE")
        }
    }

/** Hides the loading once the gesture picture is in; a failed load shows the bundled gesture. */
internal class GestureRequestListener(private val activity: VerifyIdByVideoGuideActivity) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        activity.showLoading.gone()
        activity.ivVerify.setImageResource(R.drawable.icon_verify_video_guide)
        return true
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        activity.showLoading.gone()
        return false
    }
}

/** "Allow" on the camera-access dialog: the app's system settings, where camera access is granted. */
internal class CameraAccessCallback(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }
}
