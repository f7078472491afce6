/*
 * Hosts the photo album manager: a pager of album tabs (public, private, optional luxury and pet,
 * then one tab per custom album) with a title indicator above it. The fragments and pageTitles
 * lists are parallel, so index i in one matches index i in the other, and every add, delete or
 * rename changes both before the adapter is notified and updateIndicator rebuilds the tabs. Intent
 * extras pick the first tab and can open the add-photo screen at once. EventBus upload events
 * drive an upload progress popup and a one-time rate-us prompt. Badge LiveData puts request counts
 * on the first two tabs.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import com.alibaba.android.arouter.facade.annotation.Route
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.setPadding
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.margin
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateNewTips
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.int__2
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.AddCustomAlbumDialog
import com.ralrofen.user.fragment.LuxuryPhotoFragment
import com.ralrofen.user.fragment.PetPhotoFragment
import com.ralrofen.user.fragment.PrivatePhotoFragment
import com.ralrofen.user.fragment.PublicPhotoFragment
import com.ralrofen.user.fragment.album.CustomAlbumGuideProvider
import com.ralrofen.user.fragment.album.CustomAlbumInterface
import com.ralrofen.user.fragment.album.CustomPhotoFragment
import com.ralrofen.user.view.UploadingPopup
import com.shizhefei.view.indicator.Indicator

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/managePhoto")
class ManagePhotoActivity : BaseActivity() {
    private val csRoot: ConstraintLayout by bind(R.id.cs_root)
    private val ivTop: CustomMasonRecyclerIndicatorView by bind(R.id.ivTop)
    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    /**
     * Pager pages, in tab order; the same list object is handed to bindTitle2Indicator, so
     * changing it changes what the pager shows.
     */
    val fragments = arrayListOf<BaseFragment>()
    /**
     * Tab titles, kept index-aligned with fragments; the indicator adapter built in
     * updateIndicator reads this list directly.
     */
    val pageTitles = arrayListOf<String>()
    /**
     * Requested album kind from the "photo_type" extra; 1 is the default, and initViewPager maps
     * it to a starting tab.
     */
    private var photoType = 1
    /**
     * The toolbar's add/more icon; it stays null unless the has_custom_album flag is set.
     */
    private var rightImageView: ImageView? = null
    /**
     * When true, onResume counts resumes and closes the page on the third one.
     */
    private var jumpToAdd = false
    private var resumeCount = 0

    /**
     * Compared against ForceVerifyManager's class name to decide whether a denied permission or a
     * finished type-1 upload closes this page.
     */
    var openFrom = ""

    override fun getLayoutId(): Int = R.layout.activity_manage_photo

    /**
     * Re-reads the extras for a reused instance, but only to open the add screen again; the
     * starting tab is not changed here, because initViewPager runs only from initView.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent != null) {
            photoType = intent.extras?.getInt("photo_type", 1) ?: 1
            openFrom = intent.extras?.getString("open_from").toString()
            jumpToAdd = intent.getBooleanExtra("jump_to_add", false)
            if (jumpToAdd) jumpAddPhoto(photoType)
        }
    }

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        csRoot.fixInsetsByPadding()
        photoType = intent.extras?.getInt("photo_type", 1) ?: 1
        openFrom = intent.extras?.getString("open_from").toString()
        jumpToAdd = intent.getBooleanExtra("jump_to_add", false)
        // The back icon uses the same rule as onBackPressed: if the user must verify and has no
        // photos yet, the verify dialog is shown instead of leaving; a null user always leaves.
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                var isTakePhoto = false
                if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1 && UserManager.getInstance().user?.photos?.isEmpty() == true) {
                    isTakePhoto = true
                }
                if (isTakePhoto) {
                    ForceVerifyManager.getInstance().showForceVerifyTipDialog(this@ManagePhotoActivity) { }
                } else {
                    finish()
                }
            }
            val title = getString(R.string.photos_album_tile)
            center(title)

            // The icon is built only when this flag is set, and it is the only place
            // rightImageView gets a value.
            if (boolean__3(com.ralrofen.common.R.bool.has_custom_album)) {
                ImageView(this@ManagePhotoActivity).apply {
                    id = R.id.iv_add_menu
                    setImageResource(com.ralrofen.common.R.drawable.ic_add_photo)
                    layoutParams = ViewGroup.LayoutParams(26.dp2Px(), 26.dp2Px())
                    setPadding(4.dp2Px())
                    click { rightViewClick() }
                    rightImageView = this
                }.let {
                    right(it)
                }
            }
        }

        // The lists must be filled before initViewPager binds them; updateIndicatorText and
        // jumpAddPhoto run after the pager exists so they see its tabs.
        initFragments()
        initViewPager()
        EventBusHelper.register(this)
        updateIndicatorText()
        if (jumpToAdd) {
            jumpAddPhoto(photoType)
        }
        initGuide()
    }

    private fun initGuide() {
        // Shown once: the preference is set right after the guide is shown, so it never appears
        // again on this install.
        if (boolean_(com.ralrofen.common.R.bool.has_custom_album) && !SharedPreferenceUtil.get("KEY_SHOW_CUSTOM_ALBUM_GUIDE", false)) {
            GuideHelper.with(this).addProvider(CustomAlbumGuideProvider(rightImageView!!)).show()
            SharedPreferenceUtil.put("KEY_SHOW_CUSTOM_ALBUM_GUIDE", true)
        }
    }

    private fun rightViewClick() {
        // On a custom album page the icon opens a menu with add, edit and delete; on any built-in
        // page it goes straight to adding an album.
        if (fragments[vpContent.currentItem] is CustomPhotoFragment) {
            MoreDialog.Builder(this)
                .addItem(Pair(MoreDialog.Item(
                    com.ralrofen.common.R.drawable.ic_add_photo,
                    string(R.string.label_add_custom_album).uppercase()
                ), { addOrEditCustomAlbum(false) }))
                .addEditItem {
                    addOrEditCustomAlbum(true)
                }
                .addDeleteItem {
                    deleteCustomAlbum()
                }.cancelButton()
                .build()
                .show()
        } else {
            addOrEditCustomAlbum(false)
        }
    }

    private fun deleteCustomAlbum() {
        // The page index is taken before the dialog opens, so the delete removes the album that
        // was showing when the menu was used, even if the user swipes before confirming.
        val index = vpContent.currentItem
        CustomAlertDialog(
            this,
            content = string(R.string.label_delete_custom_album),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            canceledOutSide = false,
            rightAction = {
                fragments[index].let { fragment ->
                    if (fragment is CustomAlbumInterface) {
                        val id = fragment.albumId
                        ApiService.api.deleteCustomAlbum(id)
                            .compose(RxUtil.ioMain())
                            .compose(this@ManagePhotoActivity.withLoading())
                            .subscribe(HttpResultSubscriber(
                                this,
                                {
                                    // Both lists shrink before notifyItemRemoved, so the adapter
                                    // already sees the new count. The cached fragment is removed
                                    // as well, and updateIndicator rebuilds the tabs because the
                                    // indicator was bound with a copy of the titles.
                                    fragments.removeAt(index)
                                    pageTitles.removeAt(index)
                                    UserManager.getInstance().user?.customAlbum?.removeAll {
                                        it.id == id
                                    }
                                    destroyFragment(index)
                                    vpContent.adapter?.notifyItemRemoved(index)
                                    updateIndicator()
                                },
                                {
                                    ToastUtils.textToast(it.message)
                                }
                            ))
                    }
                }
            }
        ).show()
    }

    // 移除 ViewPager2 以 "f" + position 为 tag 缓存的 fragment
    fun destroyFragment(position: Int) {
        supportFragmentManager.findFragmentByTag("f$position")?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
    }

    /**
     * Only adding needs gold membership; a non-gold user gets the upgrade prompt, while editing
     * goes through for anyone.
     */
    private fun addOrEditCustomAlbum(isEdit: Boolean) {
         //如果是新增才需要判断是否是会员
        if (!isEdit && !UserManager.getInstance().user!!.isGold) {
            CustomAlertDialog(
                this,
                content = string(R.string.label_custom_album_limit_upgrade),
                leftText = string(com.ralrofen.common.R.string.label_upgrade_now),
                rightText = string(com.ralrofen.libs.R.string.label_CANCEL),
                canceledOutSide = false,
                leftAction = { goUpgrade("PAYMENT_BANNER_INDEX_CUSTOM_ALBUM") },
                rightAction = { }
            ).show()
            return
        }
        val fragment = fragments[vpContent.currentItem]
        var customAlbumEntity: CustomAlbumEntity? = null
        // customAlbumEntity stays null unless this is an edit on a custom album page; the dialog
        // callback treats null as "add a new album".
        if (isEdit && fragment is CustomAlbumInterface) {
            customAlbumEntity = fragment.album
        }
        AddCustomAlbumDialog(this, customAlbumEntity) { album ->
            if (customAlbumEntity == null) {
                // A new album is appended as the last page, so it is inserted at index
                // fragments.size - 1 and the pager then moves to the end.
                fragments.add(CustomPhotoFragment.newInstance(album))
                pageTitles.add(album.name)
                UserManager.getInstance().user?.customAlbum?.add(album)
                vpContent.adapter?.notifyItemInserted(fragments.size - 1)
                vpContent.currentItem = fragments.size
            } else {
                // Rename in place: the tab title at the current page, the matching entry in the
                // user's customAlbum list (found by id), and the fragment itself.
                pageTitles[vpContent.currentItem] = album.name
                UserManager.getInstance().user?.customAlbum?.find { it.id == album.id }?.run {
                    name = album.name
                }
                if (fragment is CustomAlbumInterface) {
                    fragment.updateAlbum(album)
                }
            }
            updateIndicator()
        }.show()
    }

    /**
     * Installs a fresh indicator adapter over pageTitles each time. Only the tab at
     * ivTop.currentItem gets the semibold font, and the pet "new" tip is put back afterwards.
     */
    fun updateIndicator() {
        ivTop.setAdapter(object : Indicator.IndicatorAdapter() {
            override fun getCount(): Int = pageTitles.size

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Recycled tab views are reused when given; otherwise the tab layout is inflated
                // without attaching it, and the indicator adds it itself.
                val result = convertView ?: LayoutInflater.from(this@ManagePhotoActivity)
                    .inflate(R.layout.manage_photo_tab_layout_title_with_scrollbar, parent, false)
                result.margin()
                val tvIndicator = result.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                tvIndicator.text = pageTitles[position]
                (parent as LinearLayout).gravity = Gravity.CENTER
                tvIndicator.isAllCaps = true
                if (ivTop.currentItem == position) {
                    tvIndicator.typeface = ResourcesCompat.getFont(tvIndicator.context, com.ralrofen.libs.R.font.hind_semibold)
                }
                return result
            }
        })
        updateIndicatorText()
    }

    private fun jumpAddPhoto(photoType: Int) {
        val user = UserManager.getInstance().user ?: return
        // The pick limit is the room left under the private_album_num resource, capped at 4. Type
        // 1 counts user.photos; every other type counts user.privateAlbum. If the resource is 9: 7
        // photos leaves 2, and 3 photos leaves 6, which is capped to 4.
        val maxSelectedPhoto = if (photoType == 1) {
            if (int__2(com.ralrofen.common.R.integer.private_album_num) - user.photos.size < 4) {
                int__2(com.ralrofen.common.R.integer.private_album_num) - user.photos.size
            } else {
                4
            }
        } else {
            if (int__2(com.ralrofen.common.R.integer.private_album_num) - user.privateAlbum.size < 4) {
                int__2(com.ralrofen.common.R.integer.private_album_num) - user.privateAlbum.size
            } else {
                4
            }
        }
        // When no room is left, a toast is shown and no permission is asked.
        if (maxSelectedPhoto == 0) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.image_selector_many))
            return
        }

        PermissionHelper.requestStorage(this, callback = object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // The add-photo route opens only when every storage permission was granted; a
                // partial grant shows the photo access dialog instead.
                if (all) {
                    go("/common/addPhoto", param = {
                        withInt("photo_type", photoType)
                        withInt("max_selected_photo", maxSelectedPhoto)
                        withString("open_from", openFrom)
                    })
                } else {
                    CustomAlertDialog.showPhotoAccessDialog(this@ManagePhotoActivity)
                }
            }

            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                super.onDenied(permissions, never)
                // When this page was opened by ForceVerifyManager, a denial shows its verify
                // dialog and closes this page from that dialog's callback.
                if (openFrom == ForceVerifyManager::class.java.name) {
                    ForceVerifyManager.getInstance().showForceVerifyTipDialog(this@ManagePhotoActivity) {
                        finish()
                    }
                } else {
                    CustomAlertDialog.showPhotoAccessDialog(this@ManagePhotoActivity)
                }
            }
        })
    }

    /**
     * The built-in tabs are added in a fixed order: public at 0, private at 1, luxury at 2 when
     * shown, then pet. Custom albums follow in the order of the user's list, and a null user adds
     * none.
     */
    private fun initFragments() {
        fragments.clear()
        pageTitles.clear()
        fragments.add(PublicPhotoFragment())
        pageTitles.add(getString(R.string.public_album))
        fragments.add(PrivatePhotoFragment())
        pageTitles.add(getString(R.string.private_album))
        if (boolean_(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            fragments.add(LuxuryPhotoFragment())
            pageTitles.add(getString(R.string.luxury_album))
        }
        if (boolean_(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            fragments.add(PetPhotoFragment())
            pageTitles.add(getString(R.string.pet_album))
        }
        if (boolean_(com.ralrofen.common.R.bool.has_custom_album)) {
            UserManager.getInstance().user?.customAlbum?.forEach { album ->
                fragments.add(CustomPhotoFragment.newInstance(album))
                pageTitles.add(album.name)
            }
        }
    }

    /**
     * Posted to ivTop so it runs after the tabs exist; the pet tab is found by its title, because
     * its index changes with the luxury flag.
     */
    private fun updateIndicatorText() {
        ivTop.post {
            val index = pageTitles.indexOf(string(R.string.pet_album))
            if (index >= 0) {
                ivTop.updateNewTips(index, true)
            }
        }
    }

    private fun initViewPager() {
        // With custom albums enabled, the toolbar icon shows the more icon on custom pages and the
        // add icon on all other pages.
        if (boolean_(com.ralrofen.common.R.bool.has_custom_album)) {
            vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (fragments[position] is CustomPhotoFragment) {
                        rightImageView?.setImageResource(com.ralrofen.common.R.drawable.icon_more)
                    } else {
                        rightImageView?.setImageResource(com.ralrofen.common.R.drawable.ic_add_photo)
                    }
                }
            })
        }
        vpContent.bindTitle2Indicator(
            ivTop,
            pageTitles.toList(),
            fragments,
            supportFragmentManager,
            lifecycle,
            tabLayoutId = R.layout.manage_photo_tab_layout_title_with_scrollbar,
            selectedTextSize = 15,
            normalTextSize = 15
        )
        // Maps photoType to a tab: 1 to public, 2 to private, 9 to index 2 only when luxury is
        // shown, and 12 to the pet tab's index only when pet is shown. Any other value keeps the
        // pager's default page.
        when (photoType) {
            1 -> {
                vpContent.currentItem = 0
            }
            2 -> {
                vpContent.currentItem = 1
            }
            9 -> {
                if (boolean_(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
                    vpContent.currentItem = 2
                }
            }
            12 -> {
                if (boolean_(com.ralrofen.common.R.bool.is_show_pet_photo)) {
                    vpContent.currentItem = pageTitles.indexOf(string(R.string.pet_album))
                }
            }
        }
        BadgeManager.getInstance().badgeLiveData.observe(this, Observer {
            val type = it.observeType
            // Only these two observe types update the counts: tab 1 shows new private album
            // requests and tab 0 shows new photo requests.
            if (type == "type_new_request_private_photo" || type == "all") {
                ivTop.updateText(1, it.newRequestedPriAlbum, 0, "", true)
                ivTop.updateText(0, it.newRequestedPhoto, 0, "", true)
            }
        })

        // Whenever the indicator lays out again, the last badge values are applied again, so tabs
        // drawn later, for example after updateIndicator swaps the adapter, still show the counts.
        ivTop.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            BadgeManager.getInstance().badgeLiveData.value?.newRequestedPriAlbum?.run {
                ivTop.updateText(1, this, 0, "", true)
            }
            BadgeManager.getInstance().badgeLiveData.value?.newRequestedPhoto?.run {
                ivTop.updateText(0, this, 0, "", true)
            }
        }
    }

    /**
     * Created on the first status event and reused for the events that follow; cancelling clears
     * it, so the next event creates a new popup.
     */
    private var uploadingPopup: UploadingPopup? = null
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (uploadingPopup == null) uploadingPopup = UploadingPopup(this)
        uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
        // Each event replaces the listener, so a cancel uses the latest event's numbers. Rate-us
        // is offered only when currentIndex has reached totalNum without failure and the rate-us
        // flag is on.
        uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
            override fun onCancel() {
                uploadingPopup = null
                if (event.currentIndex >= event.totalNum && !event.isFailed) {
                    if (boolean_(com.ralrofen.common.R.bool.is_showing_rate_us)) showRateUsDialog()
                }
            }
        })
        uploadingPopup?.show(event.currentIndex, event.totalNum)
    }

    private fun showRateUsDialog() {
        // Skipped while finishing, and the preference flag limits the prompt to one showing ever
        // from this flow.
        if (isFinishing) return
        val hasShowRate = SharedPreferenceUtil.get("key_is_show_rate_in_upload_photo", false)
        if (!hasShowRate) {
            RateUsDialog(this).show()
            SharedPreferenceUtil.put("key_is_show_rate_in_upload_photo", true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        // A successful type-1 upload closes the page when it was opened from ForceVerifyManager;
        // any other success may show rate-us.
        if (event.photoType == 1 && openFrom == ForceVerifyManager::class.java.name) {
            finish()
        } else {
            showRateUsDialog()
        }
    }

    override fun onBackPressed() {
        var isTakePhoto = false
        if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1 && UserManager.getInstance().user?.photos?.isEmpty() == true) {
            isTakePhoto = true
        }
        if (isTakePhoto) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(this) { }
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (jumpToAdd) {
            // resumeCount 超过 1 后再次 onResume 时关闭当前页面
            if (resumeCount > 1) {
                resumeCount = 0
                finish()
            } else {
                resumeCount ++
            }
        }
    }
}
