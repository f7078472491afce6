package com.ralrofen.user.fragment

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.dialog.ChooseTagsDialog
import com.ralrofen.user.infoStuff.StuffInfoDialog
import com.ralrofen.user.infoStuff.helper.StuffDataHelper

class EditProfileFragment : BaseFragment() {
    private var insPhotos = arrayListOf<PhotoEntity>()

    /**
     * Must be assigned before initIns or initListener run, or reading it throws.
     */
    lateinit var userInfo: UserEntity

    private val vpAdapter = EditProfileInsPhotosVp2Adapter()

    private fun initIns() {

        if (boolean(com.ralrofen.common.R.bool.need_ins_photo)) {
            layoutConnectIns.click {
                go("/user/instagramWebOauth", requireActivity(), 1211) { }
            }
            //ins相关
            insVp2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    selectCircle(position, llVp2Indicator)
                }
            })
            insVp2.adapter = vpAdapter

            // The cached list wins over userInfo.insPhotos. The profile list is only read, copied
            // and cached when the cache holds nothing.
            val tempInsPhotos = CacheManager.getInstance().get("CACHE_KEY_INS_PHOTOS") as ArrayList<PhotoEntity>?
            if (tempInsPhotos == null) {
                if (userInfo.insPhotos.isNotEmpty()) {
                    val cachedInsPhotos = ArrayList<PhotoEntity>()
                    // Caches a new list rather than userInfo.insPhotos itself, so the cached entry
                    // is a separate list object.
                    cachedInsPhotos.addAll(userInfo.insPhotos)
                    CacheManager.getInstance().put("CACHE_KEY_INS_PHOTOS", cachedInsPhotos, 432000)
                    setInsPhotos(cachedInsPhotos)
                }
            } else {
                setInsPhotos(tempInsPhotos)
            }

            // The connect entry shows only when both the cache and the profile have no photos. The
            // photo pager shows in every other case, so exactly one of the two is visible.
            layoutConnectIns.visible(tempInsPhotos.isNullOrEmpty() && userInfo.insPhotos.isEmpty())
            layoutInsPhotos.visible(tempInsPhotos.isNullOrEmpty().not() || userInfo.insPhotos.isNotEmpty())

            //断开ins
            tvCheckYourSettings.click {
                val customAlertDialog = CustomAlertDialog(requireContext(),
                        "Disconnect Instagram?", "We'll remove all your Instagram photos from your profile for you",
                        "DISCONNECT", "CANCEL", disCallback = { }, cancelCallback = { })
                customAlertDialog.show()
            }
        } else {
            layoutInsPhotos.gone()
            layoutConnectIns.gone()
        }
    }

    private fun setInsPhotos(tempInsPhotos: ArrayList<PhotoEntity>) {
        insPhotos = tempInsPhotos

        //分页 ins
        val vp2s = ArrayList<List<PhotoEntity>>()
        val maxCountPerPage = 6 //每页最多显示的图片数量
        val maxPhotoNum = 24 //最多显示的图片数量

        tempInsPhotos.let { insPhotos ->
            for (i in 0 until insPhotos.size step maxCountPerPage) {
                if (i < maxPhotoNum) {
                    val allInsPhotoUrlsTemp = ArrayList<PhotoEntity>()
                    var subIndex = 0
                    for (j in i until insPhotos.size) {
                        if (subIndex < maxCountPerPage && j < insPhotos.size && j < maxPhotoNum) {
                            allInsPhotoUrlsTemp.add(insPhotos[j])
                            subIndex++
                        }
                    }
                    vp2s.add(allInsPhotoUrlsTemp)
                }
            }
        }

        vpAdapter.setList(vp2s)
        setCircleTab(requireContext(), vp2s.size, llVp2Indicator)
    }

    private fun setCircleTab(context: Context, num: Int, ll: LinearLayout) {
        val margin = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        margin.setMargins(5.dp2Px(), 0, 0, 0)
        // Clears earlier dots so that calling setInsPhotos again does not stack a second set of
        // indicators.
        ll.removeAllViews()
        for (i in 0 until num) {
            val imageView = ImageView(context)
            imageView.layoutParams = LinearLayout.LayoutParams(4.dp2Px(), 4.dp2Px())
            // Page 0 is the selected page when the adapter is first set, so its dot starts black.
            if (i == 0) {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_black_circle)
            } else {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_grey_circle)
            }
            ll.addView(imageView, margin)
        }
    }

    private fun selectCircle(postion: Int, ll: LinearLayout) {
        var imageView: ImageView

        // Child index i is treated as page i. This holds only while the dot count equals the page
        // count built in setInsPhotos.
        for (i in 0 until ll.childCount) {
            imageView = ll.getChildAt(i) as ImageView
            if (postion == i) {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_black_circle)
            } else {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_grey_circle)
            }
        }
    }

    private fun initBadge() {
        tvAddPhoto.keepOriginTextSize(14f)

        // A custom album takes priority over the luxury option when both flags are set.
        val addPhotoText = if (boolean(com.ralrofen.common.R.bool.has_custom_album)) {
            string(R.string.add_album_photos)
        } else if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            string(R.string.add_public_or_private_or_luxury_photos)
        } else {
            string(R.string.add_public_or_private_photos)
        }

        val builder = SpannableStringBuilder()
        val underlineSpan = UnderlineSpan()
        // The builder is empty here, so the underline covers the whole text from 0 to its end.
        val start: Int = builder.length
        builder.append(addPhotoText)
        builder.setSpan(underlineSpan, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tvAddPhoto.text = SpannedString(builder)

        BadgeManager.getInstance().badgeLiveData.observe(this) {
            // The badge shows the sum of new photo requests and new private album requests, and is
            // hidden when the sum is 0.
            val count = it.newRequestedPhoto + it.newRequestedPriAlbum
            badgePrivateAlbum.visible(count > 0)
            badgePrivateAlbum.setBadgeNum(count)
        }
    }

    private fun initListener() {
        with(layoutQuestion) {
            click {
                go("/user/funQuestion") { }
                AnalysisHelper.logEvent("Edit_Profile_Question_Answered")
            }
        }

        tvAddPhoto.click { }

        //按键监听
        layoutHobbies.click { }

        layoutMusic.click {
            showChooseTagDialog(type = "user[favoriteMusic]", title = getString(R.string.my_favorite_music),
                    typeEntityList = TypeConfig.getInstance().typeMusic,
                    selectKey = userInfo.favoriteMusic, useSubTitle = false,
                    onBtnClickListener = object : ChooseTagsDialog.OnBtnClickListener {},
                    showDoneBtn = false)
        }

        findViewById<View>(R.id.layout_comments).click { }

        findViewById<View>(R.id.layout_my_preference).click { }

        layoutFirstIdeas.click { }
    }

    private fun showChooseTagDialog(type: String, title: String, typeEntityList: TypeEntityList, selectKey: Long, useSubTitle: Boolean = false, onBtnClickListener: ChooseTagsDialog.OnBtnClickListener, showDoneBtn: Boolean = true) {
        // Types the user has not filled out open the info dialog instead of the tag picker.
        if (StuffDataHelper.isFilledOutType(type)) {
            ChooseTagsDialog(requireContext(), typeEntityList = typeEntityList, onBtnClickListener = onBtnClickListener, showDoneBtn = showDoneBtn).run {
                show()
                if (useSubTitle) {
                    setSubTitle(title)
                } else {
                    setTitle(title)
                }
                setSelectedKey(selectKey)
            }
        } else {
            showStuffDialog(type)
        }
    }

    private fun showStuffDialog(type: String) {
        StuffInfoDialog.newInstance(type).show(childFragmentManager)
    }

    companion object {

    }

}
