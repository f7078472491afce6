/*
 * Shows the cached user's advanced-verification certificate image and lets the user choose whether
 * it shows their user name or their real name, then download or share it. initView wires the
 * clicks and ends with getVerifyInfo, which fills the image, certificateUrl and namePair from the
 * cached user. Every switch of name goes through setIncomeCertificate, which asks the server for a
 * new certificate image. The real name can also be typed in showEditNameDialog, which saves it on
 * the user before asking for a new image. Downloading copies the current certificateUrl's file to
 * the album, and sharing sends that URL as text.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.user.R
import com.ralrofen.user.dialog.ChangeCertificateNameDialog

import java.io.File

@Route(path = "/user/downloadQualitySingleCertificate")
class QualitySingleCertificateDownActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_certificate_download

    private val ivCertificate by bind<ImageView>(this, R.id.iv_certificate)
    private val btnDownload by bind<Button>(this, R.id.btn_download)

    private val rgDisplayName by bind<ConstraintLayout>(this, R.id.rgNameView)
    private val rbUserName by bind<ImageButton>(this, R.id.rb_user_name)
    private val tvUserName by bind<TextView>(this, R.id.tv_user_name)
    private val rbRealName by bind<ImageButton>(this, R.id.rb_real_name)
    private val tvRealName by bind<TextView>(this, R.id.tv_real_name)
    private val checkAvatar by bind<ImageView>(this, R.id.check_avatar)
    private val tvCheckAvatar by bind<TextView>(this, R.id.tv_check_avatar)

    private val ivShareFacebook by bind<ImageView>(this, R.id.ivShareFacebook)
    private val ivShareTwitter by bind<ImageView>(this, R.id.ivShareTwitter)
    private val ivSharePinterest by bind<ImageView>(this, R.id.ivSharePinterest)
    private val ivShareTumblr by bind<ImageView>(this, R.id.ivShareTumblr)
    private val btnUpdateCertified by bind<TextView>(this, R.id.btnUpdateCertified)
    private val groupShowPremium by bind<Group>(this, R.id.group_show_premium)
    private val editTv by bind<TextView>(this, R.id.editTv)

    /**
     * Name parts filled into the edit dialog; both stay empty unless the saved real name splits
     * into at least two space-separated words.
     */
    private var firstName = ""
    private var lastName = ""
    /**
     * Set synchronously in getVerifyInfo at the end of initView, so it is ready before any click
     * can read it; later replaced by each successful server update.
     */
    private lateinit var certificateUrl: String

    /**
     * First is the user name and second the real name. getVerifyInfo stores the real name
     * uppercased, while the dialog callback stores it as typed.
     */
    private lateinit var namePair: Pair<String, String>

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_quality_single)).setTextSize(16.0f)
        checkAvatar.gone()
        tvCheckAvatar.gone()
        groupShowPremium.gone()
        btnUpdateCertified.gone()

        btnDownload.apply {
            setTextColor(color(com.ralrofen.libs.R.color.white))
            background = drawable(com.ralrofen.common.R.drawable.theme_button_bg)
            click {
                // Reads certificateUrl at click time, so it gets the image from the latest
                // successful update.
                downloadImage(certificateUrl)
            }
        }

        // A click on the option that is already selected does nothing. Otherwise the selection
        // flips before the server replies, and the error path in setIncomeCertificate puts it
        // back.
        clicks(listOf(rbUserName, tvUserName)) {
            if (rbUserName.isSelected) return@clicks
            rbUserName.isSelected = true
            rbRealName.isSelected = false
            setIncomeCertificate(namePair.first, 1)
        }
        clicks(listOf(rbRealName, tvRealName)) {
            if (rbRealName.isSelected) return@clicks
            // A null user or an empty real name opens the dialog instead and leaves the selection
            // as it was. The dialog callback then selects the real name itself.
            val advancedRealName = UserManager.getInstance().getUser()?.advancedRealName
                ?: ""
            if (advancedRealName.isEmpty()) {
                showEditNameDialog()
                return@clicks
            }
            rbUserName.isSelected = false
            rbRealName.isSelected = true
            setIncomeCertificate(namePair.second, 2)
        }

        clicks(listOf(ivShareFacebook, ivShareTwitter, ivSharePinterest, ivShareTumblr)) {
            goToShare()
        }
        editTv.underline()
        // Opens the dialog whichever name is selected; a confirmed edit always switches to the
        // real name.
        editTv.setOnClickListener {
            showEditNameDialog()
        }
        getVerifyInfo()
    }

    private fun showEditNameDialog() {
        val dialog = ChangeCertificateNameDialog(this)
        dialog.firstName = firstName
        dialog.lastName = lastName
        // The new name is saved on the user before the server call, so a failed update restores
        // only the selection and keeps the new name.
        dialog.callBack = { firstName, lastName ->
            rbUserName.isSelected = false
            rbRealName.isSelected = true
            this.firstName = firstName
            this.lastName = lastName
            val name = "$firstName $lastName"
            tvRealName.text =
                string(R.string.label_certificate_real_name, name.uppercase())
            val user = UserManager.getInstance().getUser()
            user?.advancedRealName = name
            UserManager.getInstance().saveUser()
            namePair = namePair.copy(second = name)
            setIncomeCertificate(name, 2)
        }
        dialog.show()
    }

    private fun goToShare() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // Sends the image URL as plain text, not the image file.
        intent.putExtra(Intent.EXTRA_TEXT,certificateUrl)
        intent.type = "text/plain"

        startActivity(intent)
    }

    private fun getVerifyInfo() {
        // Needs a cached user; a null user throws here.
        val user = UserManager.getInstance().getUser()!!
        Glide.with(this).load(user.verifiedAdvancedAttach).into(ivCertificate)
        certificateUrl = user.verifiedAdvancedAttach.defaultStr()
        val name = user.advancedRealName.uppercase()

        // Only the first two words are kept: "A B C" gives firstName "A" and lastName "B", and a
        // single word leaves both empty.
        val split = user.advancedRealName.split(" ")
        if (split.size >= 2) {
            firstName = split[0]
            lastName = split[1]
        }

        namePair = user.username to name

        tvUserName.text = string(R.string.label_certificate_user_name, user.username.uppercase())
        tvRealName.text = string(R.string.label_certificate_real_name, name.uppercase())

        // Type 1 only selects the user name and sends no request. Any other value selects the real
        // name and requests a real-name image.
        if (user.advancedDisplayType == 1) {
            rbUserName.isSelected = true
            rbRealName.isSelected = false
        } else {
            rbUserName.isSelected = false
            rbRealName.isSelected = true
            setIncomeCertificate(name, 2)
        }

        rgDisplayName.visible()
    }

    /**
     * Type 1 shows the user name and type 2 the real name. On success, the new image URL replaces
     * certificateUrl, so later downloads and shares use it. The type is set on the cached user but
     * not saved here. On error, the message shows and the selection goes back to the cached
     * display type.
     */
    private fun setIncomeCertificate(name: String, type: Int) {
        // Paired with dismissLoading in onComplete.
        showLoading()
        // The type goes as a string: 1 becomes "1".
        val parameter = mapOf(
            "data[displayType]" to "$type",
            "data[name]" to name
        )
        ApiService.api
            .updateAdvancedVerify(parameter)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                Glide.with(this).load(it.attach.url).into(ivCertificate)
                certificateUrl = it.attach.url
                UserManager.getInstance().getUser()?.advancedDisplayType = type
            }, error = {
                val userSelected = UserManager.getInstance().getUser()?.advancedDisplayType == 1
                rbUserName.isSelected = userSelected
                rbRealName.isSelected = !userSelected
                ToastUtils.textToast(it.message)
            }, onComplete = { dismissLoading() }))
    }

    private fun downloadImage(url: String) {

        // Glide fetches the URL into a local file. On success the file is copied to an album named
        // after the app, with ".jpg" added to its file name. A failed load is not overridden, so
        // it shows no message.
        Glide.with(this).asFile().load(url).into(object : CustomTarget<File>() {
            override fun onResourceReady(file: File, transition: Transition<in File>?) {
                file.copyToAlbum(this@QualitySingleCertificateDownActivity, file.name + ".jpg", string(com.ralrofen.common.R.string.app_name))
                ToastUtils.textToast(string(R.string.label_certificate_saved), level = ToastUtils.TOAST_LEVEL_SUCCESS)
            }

            // Nothing is held from the file, so there is nothing to release.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })

    }

}
