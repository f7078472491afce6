/*
 * Shows the user's income certificate image, lets them choose which name and whether their avatar
 * appear on it, and lets them save the image to the album or share its link. initView reads the
 * verify type and saved choices, then getVerifyInfo shows the cached image and fetches name data
 * from the server. Each name or avatar change goes through setIncomeCertificate, which asks the
 * server for a new image and persists the choice. namePair, certificateUrl, chooseName and
 * showAvatar are shared by these methods, and the screen finishes when a VerifyIncomeSuccessEvent
 * arrives.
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

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.VerifyInfoEntity
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.user.R
import com.ralrofen.user.dialog.ChangeCertificateNameDialog

import java.io.File
import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/downloadCertificate")
class CertificateDownActivity : BaseActivity() {
    private val loadingView by bind<DataLoadingView>(R.id.loading_view)
    private val ivCertificate by bind<ImageView>(R.id.iv_certificate)
    private val btnDownload by bind<Button>(R.id.btn_download)
    private val btnUpdateCertified by bind<Button>(R.id.btnUpdateCertified)
    private val rgDisplayName by bind<ConstraintLayout>(R.id.rgNameView)
    private val rbUserName by bind<ImageButton>(R.id.rb_user_name)
    private val tvUserName by bind<TextView>(R.id.tv_user_name)
    private val rbRealName by bind<ImageButton>(R.id.rb_real_name)
    private val tvRealName by bind<TextView>(R.id.tv_real_name)
    private val checkAvatar by bind<ImageView>(R.id.check_avatar)
    private val tvCheckAvatar by bind<TextView>(R.id.tv_check_avatar)
    private val checkShowPremium by bind<ImageView>(R.id.check_only_show_premium)
    private val tvShowPremium by bind<TextView>(R.id.tv_only_show_premium)
    private val ivShareFacebook by bind<ImageView>(R.id.ivShareFacebook)
    private val ivShareTwitter by bind<ImageView>(R.id.ivShareTwitter)
    private val ivSharePinterest by bind<ImageView>(R.id.ivSharePinterest)
    private val ivShareTumblr by bind<ImageView>(R.id.ivShareTumblr)
    private val tvCertificate by bind<TextView>(R.id.tv_certificate)
    private val editTv by bind<TextView>(R.id.editTv)

    /**
     * Assigned synchronously inside getVerifyInfo, which initView calls before wiring any click,
     * so download and share always have a value; replaced by the URL of each newly generated
     * image.
     */
    private lateinit var certificateUrl: String
    /**
     * 0 means no choice yet, 1 the user name and 2 the real name; these are the values
     * bindNameSelect reads and setIncomeCertificate stores.
     */
    private var chooseName = 0
    private var showAvatar = false
    private var showPremium = false
    /**
     * first is the account user name, second the upper-cased "first last" real name; set only when
     * getVerifyInfo or updateRealName succeeds, so the name and avatar handlers depend on one of
     * those having finished.
     */
    private lateinit var namePair: Pair<String, String>
    private var firstName: String = ""
    private var lastName: String = ""
    private var verifyId: String = ""
    /**
     * 3 selects the multimillionaire certificate and any other value, including the default -1,
     * the millionaire one; the API gets 2 or 1 respectively.
     */
    var verifyType = -1
    override fun getLayoutId() = R.layout.activity_certificate_download
    override fun initView() {
        verifyType = intent.getIntExtra("Income_Verify_Type", -1)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        if (verifyType == 3) {
            toolbar.center(string(com.ralrofen.common.R.string.label_certified_multimillionaire)).setTextSize(16f)
        } else {
            toolbar.center(string(R.string.label_certified_millionaires), bold = true).setTextSize(16f)
        }
        // Saved choices take priority: getVerifyInfo uses the server's displayType only while
        // chooseName is still 0, and insertMainPhoto only while showAvatar is false.
        chooseName = SharedPreferenceUtil.get("key_certified_choose_name", 0)
        showAvatar = SharedPreferenceUtil.get("key_certified_user_avatar", false)
        val user = UserManager.getInstance().getUser()
        // The server flag uses 0 to mean the icon is shown; with no cached user the box starts
        // unchecked.
        showPremium = (user != null) && user.displayCertifiedIncomeIcon == 0
        checkShowPremium.isSelected = showPremium
        getVerifyInfo()
        loadingView.setErrorClickListener { getVerifyInfo() }
        btnDownload.click {
            downloadImage(certificateUrl)
        }

        btnUpdateCertified.click {
            go("/user/verifyIncome", this) {
                withInt("Income_Verify_Type", verifyType)
            }
        }
        // Radios are flipped at once for feedback; setIncomeCertificate sets them again and saves
        // the choice only when the new image arrives.
        listOf(rbUserName, tvUserName).clicks {
            rbUserName.isSelected = true
            rbRealName.isSelected = false
            setIncomeCertificate(namePair.first, showAvatar)
        }
        listOf(rbRealName, tvRealName).clicks {
            rbUserName.isSelected = false
            rbRealName.isSelected = true
            setIncomeCertificate(namePair.second, showAvatar)
        }
        // If neither radio is selected, only the flag flips: no image is requested and the choice
        // is not saved, since saving happens only after a successful request.
        listOf(checkAvatar, tvCheckAvatar).clicks {
            showAvatar = !showAvatar
            checkAvatar.isSelected = showAvatar
            if (rbUserName.isSelected) {
                setIncomeCertificate(namePair.first, showAvatar)
            } else if (rbRealName.isSelected) {
                setIncomeCertificate(namePair.second, showAvatar)
            }
        }
        // The box flips before the request and stays flipped if it fails. Example: unchecked to
        // checked sends "0".
        listOf(checkShowPremium, tvShowPremium).clicks {
            showPremium = !showPremium
            checkShowPremium.isSelected = showPremium
            editShowCertifiedIncomeIcon(if (showPremium) "0" else "1")
        }
        // All four icons start the same plain-text ACTION_SEND intent; none targets a particular
        // app.
        ivShareFacebook.click {
            goToShare()
        }
        ivShareTwitter.click {
            goToShare()
        }
        ivSharePinterest.click {
            goToShare()
        }
        ivShareTumblr.click {
            goToShare()
        }
        editTv.underline()
        editTv.setOnClickListener {
            // The dialog opens with the current names, and its callback passes the edited names to
            // updateRealName.
            ChangeCertificateNameDialog(this).apply {
                firstName = this@CertificateDownActivity.firstName
                lastName = this@CertificateDownActivity.lastName
                callBack = { firstName, lastName ->
                    updateRealName(firstName, lastName)
                }
            }.show()
        }
        // Paired with unregister in onDestroy.
        EventBusHelper.register(this)
    }

    /**
     * Only the literal "0" in either part is rejected locally; every other value, blank included,
     * goes to the server. On success the real name becomes the selection and a new image is
     * requested with it. Example: "ann" and "lee" become "ANN LEE".
     */
    fun updateRealName(firstName: String, lastName: String) {
        if ("0" == firstName || "0" == lastName) {
            ToastUtils.textToast("Please input your correct name.")
        } else {
            loadingView.showLoading()
            ApiService.getApi()
                    .updateRealName(verifyId, firstName, lastName)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(null, {
                        this@CertificateDownActivity.rbUserName.isSelected = false
                        this@CertificateDownActivity.rbRealName.isSelected = true
                        val user = UserManager.getInstance().getUser()!!
                        val realUserName = "$firstName $lastName".toUpperCase(Locale.getDefault())
                        this@CertificateDownActivity.firstName = firstName
                        this@CertificateDownActivity.lastName = lastName
                        // namePair is rebuilt before setIncomeCertificate so that its match on
                        // namePair.second selects the real-name radio and stores 2.
                        namePair = Pair(user.username, realUserName)
                        tvRealName.text = string(R.string.label_certificate_real_name, realUserName)
                        setIncomeCertificate(realUserName, showAvatar)
                        loadingView.showContentView()
                    }, {
                        // The error view's retry calls getVerifyInfo, not this update.
                        loadingView.showErrorView()
                        ToastUtils.textToast(it.message)
                    }))
        }
    }


    /**
     * content is "0" to show the icon or "1" to hide it; on success the returned user replaces the
     * cached one and is saved.
     */
    private fun editShowCertifiedIncomeIcon(content: String) {
        ApiService.getApi()
            .updateProfile(mapOf("user[displayCertifiedIncomeIcon]" to content))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.getInstance().setUser(it)
                UserManager.getInstance().saveUser()
            }, {
                ToastUtils.textToast(it.message)
            }))

    }

    /**
     * Shares the image URL as text, not the image file.
     */
    private fun goToShare() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, certificateUrl)
        intent.type = "text/plain"
        startActivity(intent)
    }

    private fun bindChooseName() {
        checkAvatar.isSelected = showAvatar
        bindNameSelect()
    }

    /**
     * Only 1 and 2 request a new image; any other value clears both radios and leaves the cached
     * image from getVerifyInfo in place.
     */
    private fun bindNameSelect() {
        when (chooseName) {
            1 -> {
                rbUserName.isSelected = true
                rbRealName.isSelected = false
                setIncomeCertificate(namePair.first, showAvatar)

            }
            2 -> {
                rbUserName.isSelected = false
                rbRealName.isSelected = true
                setIncomeCertificate(namePair.second, showAvatar)
            }
            else -> {
                rbUserName.isSelected = false
                rbRealName.isSelected = false
            }
        }
    }

    private fun getVerifyInfo() {
        loadingView.showLoading()
        // Requires a cached user; the attachment field read depends on verifyType, matching the
        // API type below.
        val user = UserManager.getInstance().getUser()!!
        val url = if (verifyType == 3) user.verifiedMultimillionaireAttach else user.verifiedIncomeAttach
        Glide.with(this)
                .load(url)
                .into(ivCertificate)

        certificateUrl = url.defaultStr()
        val type = if (verifyType == 3) 2 else 1
        ApiService.getApi().getVerifyInfo(type)
                .compose(RxUtil.ioMain<VerifyInfoEntity>())
                .subscribe(HttpResultSubscriber(null, {
                    loadingView.showContentView()
                    firstName = it.verifyInfo.firstName
                    lastName = it.verifyInfo.lastName
                    verifyId = it.verifyInfo.verifyId
                    val realUserName = "$firstName $lastName".toUpperCase(Locale.getDefault())
                    namePair = Pair(user.username, realUserName)
                    // displayType is used only when no choice was saved earlier, then it drives
                    // bindChooseName.
                    if (chooseName == 0) {
                        chooseName = it.verifyInfo.displayType
                    }
                    if (!showAvatar) {
                        showAvatar = it.verifyInfo.insertMainPhoto != 0
                    }
                    // Called after namePair is set, because bindNameSelect may pass namePair.first
                    // or namePair.second to setIncomeCertificate.
                    bindChooseName()
                    tvUserName.text = string(R.string.label_certificate_user_name, user.username)
                    tvRealName.text = string(R.string.label_certificate_real_name, realUserName)
                    //如果名字是空的隐藏掉，同时提示文案修改
                    if(realUserName.isBlank()){
                        rgDisplayName.visible(false)
                        tvCertificate.setText(string(R.string.label_certificate_tip_no_real_name))
                    }else{
                        rgDisplayName.visible(true)
                        tvCertificate.setText(string(R.string.label_certificate_tip))
                    }

                }, {
                    loadingView.showErrorView()
                    ToastUtils.textToast(it.message)
                }, {}))
    }

    private fun setIncomeCertificate(userName: String, userAvatar: Boolean = false) {
        // Paired with dismissLoading in the last callback given to HttpResultSubscriber.
        showLoading()
        val type = if (verifyType == 3) 2 else 1
        val avatar = if (userAvatar) 1 else 0
        ApiService.getApi()
                .setIncomeCertificate(userName, type, avatar)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null, {
                    Glide.with(this)
                            .load(it.attach.url)
                            .into(ivCertificate)
                    certificateUrl = it.attach.url
                    // The match is by string equality, so if the user name equals the real name
                    // the first branch wins; a name matching neither leaves the radios and the
                    // saved name choice unchanged, though the image and avatar preference still
                    // update.
                    when (userName) {
                        namePair.first -> {
                            rbUserName.isSelected = true
                            rbRealName.isSelected = false
                            SharedPreferenceUtil.put("key_certified_choose_name", 1)
                        }
                        namePair.second -> {
                            rbRealName.isSelected = true
                            rbUserName.isSelected = false
                            SharedPreferenceUtil.put("key_certified_choose_name", 2)
                        }
                    }
                    // The avatar preference is rewritten after every successful request, so it
                    // always reflects the last generated image.
                    if (avatar == 1) {
                        SharedPreferenceUtil.put("key_certified_user_avatar", true)
                    } else {
                        SharedPreferenceUtil.put("key_certified_user_avatar", false)
                    }
                }, {
                    ToastUtils.textToast(it.message)
                }, {
                    dismissLoading()
                }))
    }

    /**
     * asFile fetches the image into a file, which copyToAlbum saves under its file name plus
     * ".jpg" in an album named after the app; only onResourceReady is overridden, so a failed
     * download shows no message.
     */
    private fun downloadImage(url: String) {
        Glide.with(this@CertificateDownActivity)
                .asFile()
                .load(url)
                .into(object : CustomTarget<File>() {
                    // Nothing is held from the file, so there is nothing to release.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                        resource.copyToAlbum(this@CertificateDownActivity, "${resource.name}.jpg", string(com.ralrofen.common.R.string.app_name))
                        ToastUtils.textToast(string(R.string.label_certificate_saved), null, ToastUtils.TOAST_LEVEL_SUCCESS)
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Delivered on the main thread, so finish can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIncomeSuccessEvent(event: VerifyIncomeSuccessEvent) {
        finish()
    }
}
