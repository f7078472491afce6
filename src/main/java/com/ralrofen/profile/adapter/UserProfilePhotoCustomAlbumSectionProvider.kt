/*
 * Builds the tab strip on a user profile that switches between photo categories: public, private,
 * luxury, pet, and one tab for each custom album that has photos. convert reads the user from the
 * owning UserProfileBaseAdapter and decides where the private tab goes. It picks the starting type
 * once, then rebuilds hasTypeList and pageTitles and binds them to the indicator. Tab clicks map
 * back through those two lists into sectionClick, and updateSelectType maps a type back to a tab.
 * hasTypeList holds 15 only once, while pageTitles holds one title per custom album, so tab
 * positions match hasTypeList only up to where the custom albums begin.
 */
package com.ralrofen.profile.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.shizhefei.view.indicator.Indicator

class UserProfilePhotoCustomAlbumSectionProvider(
    private val sectionClick: (photoType: Int, custiomAlbumId: Int) -> Unit
) :
    BaseItemProvider<Any>() {

    /**
     * notifyPhotoSection finds this section by the data entry equal to the string "38".
     */
    override val itemViewType: Int = "38".toInt()
    override val layoutId: Int = R.layout.item_custom_album_photo_section

    //照片类型：1 公开，2 私密，5 奢华，12 宠物，15 自定义相册
    private var selectType = 1
    /**
     * -1 means no custom album is selected; updateSelectType sets it and uses it to find the
     * album's tab.
     */
    private var currentAlbumId = -1

    //hasTypeList用于记录页面页下标对应的类型，也表示有多少种类型的照片
    private var hasTypeList: MutableList<Int> = mutableListOf()

    // 是否有私密相册
    private var showPrivateAlbum = false

    //如果私密相册由隐私设置为私密相册的，则需要将私密相册显示在最后面
    private var isPrivateAlbumInLast = false

    /**
     * Kept from the last convert so updateSelectType can move the selected tab outside of binding.
     */
    private var indicatorAlbum: CustomMasonRecyclerIndicatorView? = null

    private var defaultSelectOnce = false

    /**
     * Picks the first category with photos, in the order public, luxury, pet, private, custom. The
     * flag makes it run only on the first bind, so later rebinds keep the user's choice. If every
     * category is empty, selectType stays 1.
     */
    private fun getDefaultSelectTypeOnce(user: UserEntity) {
        if (defaultSelectOnce) return
        defaultSelectOnce = true
        if (user.photos.isNotEmpty()) {
            selectType = 1
        } else if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo) && user.luxuryAlbum.isNotEmpty()) {
            selectType = 5
        } else if (boolean(com.ralrofen.common.R.bool.is_show_pet_photo) && user.petAlbum.isNotEmpty()) {
            selectType = 12
        } else if (user.hasPrivatePhoto()) {
            selectType = 2
        } else if (user.customAlbum.isNotEmpty()) {
            selectType = 15
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val indicatorView = helper.getView<CustomMasonRecyclerIndicatorView>(R.id.indicator_custom_album_section)
        val user = (getAdapter() as UserProfileBaseAdapter).user
        //如果私密相册是公开的，则将私密相册放在第二个位置上；否则放在最后面
        showPrivateAlbum = (user.privateAlbumStatus == 1 || user.isSelf()) && user.hasPrivatePhoto()
        // This is exclusive with showPrivateAlbum: private photos are shown second when the album
        // is public or is the viewer's own, and last otherwise. Both are false without private
        // photos.
        isPrivateAlbumInLast = user.privateAlbumStatus != 1 && user.hasPrivatePhoto() && !user.isSelf()
        indicatorAlbum = indicatorView
        // The flags must be set before initPhotoType reads them, and hasTypeList must be rebuilt
        // before the titles are derived from it.
        getDefaultSelectTypeOnce(user)
        initPhotoType(user)
        initIndicatorViewAdapter(user, indicatorView)
    }

    /**
     * Type 2 is added at one of two places, second or last, so the private tab's position follows
     * isPrivateAlbumInLast.
     */
    private fun initPhotoType(user: UserEntity) {
        hasTypeList.clear()
        if (user.photos.isNotEmpty()) {
            hasTypeList.add(1)
        }
        if (showPrivateAlbum) {
            hasTypeList.add(2)
        }
        if (user.luxuryAlbum.isNotEmpty() && boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            hasTypeList.add(5)
        }
        if (user.petAlbum.isNotEmpty() && boolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            hasTypeList.add(12)
        }
        if (user.customAlbum.isNotEmpty() && boolean(com.ralrofen.common.R.bool.has_custom_album)) {
            hasTypeList.add(15)
        }
        if (isPrivateAlbumInLast) {
            hasTypeList.add(2)
        }
    }

    //pageTitles 只用于显示每一个切换按钮的名字
    private val pageTitles: MutableList<String> = mutableListOf()
    private fun initIndicatorViewAdapter(user: UserEntity, indicatorView: CustomMasonRecyclerIndicatorView) {
        pageTitles.clear()
        if (hasTypeList.contains(1))
            pageTitles.add(string(com.ralrofen.common.R.string.label_public))
        if (showPrivateAlbum && hasTypeList.contains(2) && hasTypeList.contains(2))
            pageTitles.add(string(com.ralrofen.common.R.string.label_private))
        if (hasTypeList.contains(5)) pageTitles.add(string(com.ralrofen.common.R.string.label_luxury))
        if (hasTypeList.contains(12)) pageTitles.add(string(com.ralrofen.common.R.string.label_pet))
        if (hasTypeList.contains(15)) {
            // Empty albums are skipped here and in the click and updateSelectType lookups, so each
            // index counts only albums with photos.
            user.customAlbum.forEach { if (it.photos.isNotEmpty()) pageTitles.add(it.name) }
        }
        if (isPrivateAlbumInLast && hasTypeList.contains(2) && hasTypeList.contains(2))
            pageTitles.add(string(com.ralrofen.common.R.string.label_private))
        //如果不满两个类型，不显示切换按钮
        if (pageTitles.size < 2) pageTitles.clear()
        indicatorView.setAdapter(object : Indicator.IndicatorAdapter() {
            override fun getCount() = pageTitles.size
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val inflate = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.layout_profile_section_indicator, parent, false)
                val checkedTextView = inflate.findViewById<CheckedTextView>(R.id.ct_indicator_section)
                checkedTextView.text = pageTitles[position]
                (parent as LinearLayout).gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                checkedTextView.isAllCaps = true
                return inflate
            }
        })
        // The strip is shown only when at least two categories exist.
        indicatorView.visible(hasTypeList.size > 1)
        // For example, with private last, hasTypeList [1,15,2] and albums A and B, the titles are
        // [Public, A, B, Private]. Position 3 gives 2, and position 2 gives custom index 2-1=1,
        // which is album B.
        indicatorView.setOnIndicatorItemClickListener { _, position ->
            val isPrivateInLastPosition = isPrivateAlbumInLast && position == pageTitles.size - 1
            sectionClick(
                when {
                    isPrivateInLastPosition -> 2
                    // Custom tabs start at hasTypeList.size minus 1, or minus 2 when private is
                    // last. Without private last, [1,5,15] gives a threshold of 2, so position 3
                    // maps to the second album.
                    hasTypeList.contains(15) && position >= hasTypeList.size - (if (isPrivateAlbumInLast) 2 else 1) -> {
                        //自定义相册从hasTypeList的(私密位置+1)开始，不能直接用position和hasTypeList的个数关系判断，position只是对照指定view的移动，hasTypeList为adapter切换得view
                        val customAlbumId = position - (hasTypeList.size - (if (isPrivateAlbumInLast) 2 else 1))
                        sectionClick(15, user.customAlbum.filter { it.photos.isNotEmpty() }[customAlbumId].id)
                        // Returning here skips the outer sectionClick, so only (15, album id) is
                        // sent.
                        return@setOnIndicatorItemClickListener false
                    }
                    else -> hasTypeList[position]
                }, -1
            )
            false//返回true会调用setCurrentItem，setCurrentItem地方不需要额外操作
        }
        // Each item's check state is set to whether it is now the current item.
        indicatorView.setOnTransitionListener { _, position, _ ->
            indicatorView.getItemView(position)!!
                .findViewById<CheckedTextView>(R.id.ct_indicator_section).isChecked =
                (indicatorView.currentItem == position)
        }
    }

    /**
     * For a custom album, the tab is the custom start offset plus the album's index among
     * non-empty albums. For [1,15,2] with private last, album B gives (3-2)+1=2.
     */
    fun updateSelectType(photoType: Int,albumId:Int = -1, user: UserEntity) {
        val privateInLastAdvance = if (isPrivateAlbumInLast) 2 else 1
        selectType = photoType
        currentAlbumId = albumId
        if (photoType == 15) {
            val itemIndex = (getAdapter() as UserProfileBaseAdapter).user.customAlbum.filter { it -> it.photos.isNotEmpty() }.indexOfFirst { it.id == currentAlbumId }
            indicatorAlbum?.currentItem =
                (hasTypeList.size - privateInLastAdvance) + itemIndex//自定义相册从hasTypeList的(私密位置+1)开始，不能直接用position和hasTypeList的个数关系判断
        } else {
            // Other types are found by matching the title. An unlisted type maps to the public
            // title.
            indicatorAlbum?.currentItem = pageTitles.indexOf(getPhotoTypeString(photoType))
        }
    }

    private fun getPhotoTypeString(selectType: Int): String {
        return when (selectType) {
            1 -> string(com.ralrofen.common.R.string.label_public)
            2 -> string(com.ralrofen.common.R.string.label_private)
            5 -> string(com.ralrofen.common.R.string.label_luxury)
            12 -> string(com.ralrofen.common.R.string.label_pet)
            else -> string(com.ralrofen.common.R.string.label_public)
        }
    }

    //刷新照片分区
    fun notifyPhotoSection() {
        getAdapter()?.apply {
            // The section's row is found on each call, so it follows moves in the list.
            val position = data.indexOfFirst { it == "38" }
            notifyItemChanged(position)
        }
    }

}
