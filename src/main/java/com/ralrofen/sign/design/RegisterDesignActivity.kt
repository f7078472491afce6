/*
 * Runs a multi-step sign-up flow in a ViewPager2 whose step fragments are built once in initView,
 * with swiping turned off, so steps move forward only through onNextStep and back only through
 * onBackPressed. The step fragments collect form values into the view model's registerMap through
 * the IRegisterDesign callbacks. After the last step, register() makes sure a Firebase messaging
 * token is cached, submits the map and stores the returned user. It then either uploads the photos
 * gathered through setPublicPhoto or goes on to phone verification or the main tab, so photos are
 * only sent after registration has succeeded.
 */
package com.ralrofen.sign.design

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.AbTestUtil
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.dialog.CountryLimitTipDialog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 注册页，通过 ViewPager2 承载各注册步骤的 Fragment。
 */
@Route(path = "/sign/registerDesign")
class RegisterDesignActivity : BaseActivity(), IRegisterDesign {

    /**
     * Intent extra keys; RESISTER_AVATAR_PATH is also a registerMap key that register() removes
     * before submitting.
     */
    companion object {
        const val EMAIL = "email"

        const val GOOGLE_UID = "uid"
        const val TIKTOK_UID = "tiktokUid"

        const val RESISTER_AVATAR_PATH = "registerAvatarPath"
    }

    /**
     * registerMap holds the fields gathered across all steps and is the request body for
     * registration; it is cleared only after a successful registration.
     */
    val viewModel : RegisterViewModel by viewModels()

    private val viewPager: ViewPager2 by bind(R.id.viewPager)

    override fun getLayoutId(): Int {
        return R.layout.activity_register_design
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBack() }
        initIntentData()
        initFragment()
        initViewPager()
        requestAppMember()
    }

    /**
     * Google or TikTok ids from the intent are written into the map before any step runs; a
     * missing extra leaves that key unset.
     */
    private fun initIntentData() {
        this.intent.getStringExtra(GOOGLE_UID)?.let {
            viewModel.registerMap["user[googleUid]"] = it
        }
        this.intent.getStringExtra(TIKTOK_UID)?.let {
            viewModel.registerMap["tiktokUid"] = it
        }
    }


    /**
     * The list order is the page order; onBackPressed and onActivityResult index into it by pager
     * position, so index 0 must remain RegisterOneFragment.
     */
    val fragments = mutableListOf<BaseFragment>()
    private fun initFragment() {
        val fromOpen = intent.getStringExtra("Key_Page_Open_From")
        val defaultEmail = intent.getStringExtra(EMAIL)
        // Defaults to true when the caller does not pass the extra.
        val removeDaddyTip = intent.getBooleanExtra("key_remove_daddy_tip",true)
        fragments.add(RegisterOneFragment().apply {
            arguments = Bundle().apply {
                putBoolean("is_register",true)
                putBoolean("key_remove_daddy_tip",removeDaddyTip)
                putString("Key_Page_Open_From",fromOpen)
            }
        })
        fragments.add(RegisterTwoFragment())
        fragments.add(RegisterThreeFragment().apply {
            arguments = Bundle().apply {
                putString(EMAIL,defaultEmail)
                putString("Key_Page_Open_From",fromOpen)
            }
        })
        fragments.add(RegisterFourFragment())
        // 根据资源配置选择最后一步的上传照片页
        if (boolean_(com.ralrofen.common.R.bool.is_owd_sign_up_upload_photo)) {
            fragments.add(RegisterOwdUploadPhotoFragment())
        } else {
            fragments.add(RegisterFiveNewFragment())
        }
    }

    private fun initViewPager(){
        viewPager.apply {
            // createFragment hands back the instances already built in initFragment rather than
            // new ones, so this list and the pager share the same fragment objects.
            adapter = object : FragmentStateAdapter(this@RegisterDesignActivity) {
                override fun getItemCount(): Int = fragments.size

                override fun createFragment(position: Int): Fragment = fragments[position]
            }
            // With swiping off, the page changes only through onNextStep and onBackPressed; one
            // neighbouring page is kept alive off screen.
            isUserInputEnabled = false
            offscreenPageLimit = 1
        }
    }

    private fun onBack() {
        hiddenInputMethod(this)
        onBackPressed()
    }

    override fun onBackPressed() {
        // Logs a back-touch event named after the type of the current step; a step whose type
        // matches no branch logs nothing.
        when {
            fragments[viewPager.currentItem] is RegisterOneFragment -> AnalysisHelper.logEvent(
                "SignUp_1_Back_Touch"
            )

            fragments[viewPager.currentItem] is RegisterTwoFragment -> AnalysisHelper.logEvent(
                "SignUp_2_Back_Touch"
            )

            fragments[viewPager.currentItem] is RegisterThreeFragment -> AnalysisHelper.logEvent(
                "SignUp_3_Back_Touch"
            )

            fragments[viewPager.currentItem] is RegisterFourFragment -> AnalysisHelper.logEvent(
                "SignUp_4_Information_Back_Touch"
            )

            fragments[viewPager.currentItem] is RegisterFiveFragment -> AnalysisHelper.logEvent(
                "SignUp_5_Upload_photo_Back_Touch"
            )
        }

        // On the first page the default back handling closes the activity; on any later page it
        // moves back exactly one step, for example from position 3 to 2.
        if (viewPager.currentItem <= 0) {
            super.onBackPressed()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    override fun getRegisterMap(): MutableMap<String, String> {
        return viewModel.registerMap
    }

    val publicPhotos = mutableListOf<GalleryModel>()
    /**
     * Appends rather than replaces, so every call adds to the set of photos uploaded after
     * registration.
     */
    override fun setPublicPhoto(photos: MutableList<GalleryModel>) {
        publicPhotos.addAll(photos)
    }

    override fun onNextStep() {
        // With five pages, positions 0 to 3 advance by one; at position 4, the last, the form is
        // submitted instead.
        if (viewPager.currentItem < (viewPager.adapter!!.itemCount - 1)){
            viewPager.currentItem = viewPager.currentItem + 1
        }else{
            register()
        }
    }

    private fun register(){
        showLoading()

        // The avatar path entry is dropped so that it is not among the submitted fields.
        viewModel.registerMap.remove(RESISTER_AVATAR_PATH)

        // The token is fetched first because the request reads it from SharedPreferences; afJson
        // falls back to a small default JSON when nothing is stored.
        getFireBaseToken {
            viewModel.registerMap["user[afJson]"]= SharedPreferenceUtil.get("af_all_json_field", "{\n  \"redirect_response_data\": null\n}")
            ApiService.api
                .register(viewModel.registerMap,SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""))
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, { user ->
                    viewModel.clear()
                    AnalysisHelper.logEvent("SignUp_5_Reg_successful", mapOf("Result" to "Successful"))
                    if (AbTestUtil.isOnAbTest()) {
                        SharedPreferenceUtil.put("key_is_first_time", true)
                    }

                    AppsFlyerLib.getInstance().logEvent(BaseApplication.gContext, "af_complete_registration", mapOf(
                            "af_success" to "Yes",
                            "af_param_1" to user.pushedAppsflyerUserId,
                            "af_param_2" to user.userId
                    ))
                    FirebaseAnalytics.getInstance(this).logEvent("sign_up",null)

                    UserManager.instance.setUser(user)
                    // With no photos the loading indicator is dismissed here; otherwise it stays
                    // visible until the photo upload finishes.
                    if (publicPhotos.isEmpty()){
                        dismissLoading()
                        if (this.boolean_(com.ralrofen.common.R.bool.register_need_verify_phone)){
                            go("/verify/phone", param = { withBoolean("is_register",true) })
                        }else{
                            goToMainPage()
                        }
                    }else{
                        uploadPublicPhoto()
                    }
                },{
                    // On failure it logs the result, may open the country-limit dialog or the
                    // suspended-account page, shows any message as a toast, and dismisses loading
                    // in every case.
                    AnalysisHelper.logEvent("SignUp_5_Reg_successful", mapOf("Result" to "Failed"))
                    if (it.code == ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code) {
                        showCountryLimitTip()
                    }
                    if (it.code == ErrorCode.ERROR_ACCOUNT_SUSPENDED.code) {
                        ARouter.getInstance().build("/account/suspended")
                            .withString("your email", viewModel.registerMap["user[email]"])
                            .withString("open_from", "from_register")
                            .navigation()
                    }
                    if (it.message != null) {
                        ToastUtils.textToast(it.message)
                    }
                    dismissLoading()
                },))
        }
    }

    internal fun uploadPublicPhoto(){
        // Each photo's truePath is compressed, and every resulting file adds a file part plus a
        // photoType part of "1" to a single multipart form; the parts are then sent in one upload
        // request.
        CompressorPhoto().start(this, publicPhotos.map {it.truePath!!}) { file ->
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            file.forEach {
                val fileBody = it
                    .asRequestBody("multipart/form-data".toMediaTypeOrNull())
                requestBody.addFormDataPart("file", "IMG_${System.currentTimeMillis()}", fileBody)
                requestBody.addFormDataPart("photoType","1")
            }
            ApiService.api.uploadPicture(requestBody.build().parts)
                .compose(RxUtil.ioMain())
                .subscribe( HttpResultSubscriber( onSuccess = {
                    dismissLoading()
                    if (this.boolean_(com.ralrofen.common.R.bool.register_need_verify_phone)){
                        go("/verify/phone", param = { withBoolean("is_register",true) })
                    }else{
                        goToMainPage()
                    }
                },onFail = {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                }))
        }
    }

    /**
     * The token is fetched only when none is cached; onSuccess runs whether or not the fetch
     * succeeded, so registration can go ahead with an empty token.
     */
    private fun getFireBaseToken(onSuccess: () -> Unit){
        if (TextUtils.isEmpty(SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""))){
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful){
                    SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN",task.result,false)
                }
                onSuccess()
            }
        }else{
            onSuccess()
        }
    }

    internal fun showCountryLimitTip() {
        // Confirming the dialog opens the login page and closes this sign-up flow.
        CountryLimitTipDialog(this) {
            go("/sign/login")
            finish()
        }.show()
    }

    internal fun goToMainPage(){
        // Passes finish as the navigation callback so this activity closes after the main tab
        // opens, with no transition animation and a flag marking arrival from registration.
        go("/main/mainTab", this, { finish() }) {
            withTransition(0,0)
            withBoolean("key_from_register",true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are forwarded only to the first step fragment, whatever page is
        // currently showing.
        fragments[0].onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Forces the font scale to 1 on every call, so the system font-size setting does not resize
     * text on these pages.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = res.configuration
        config.fontScale = 1f
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    private fun requestAppMember(){
        // Membership info is requested once at startup; this activity does not use the result.
        AppMemberManager.instance.requestAppMemberInfo(this)
    }
}
