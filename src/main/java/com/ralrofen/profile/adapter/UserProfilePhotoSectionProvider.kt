/*
 * Draws a strip of up to four checkable tabs (public 1, private 2, luxury 5, pet 12) above a
 * user's albums and keeps track of which one is selected. Each bind reads the user from the owning
 * UserProfileBaseAdapter and picks a default tab on the first bind only. It then rebuilds the list
 * of types that have content and shows only those tabs. Taps change selectType, recheck the tabs
 * and report the type through sectionClick. Outside code can set the selection with
 * updateSelectType, which rebinds the row through notifyPhotoSection.
 */
package com.ralrofen.profile.adapter

import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

/**
 * Section types: 1 public, 2 private, 5 luxury, 12 pet, 1000 nothing selected.
 */
class UserProfilePhotoSectionProvider(
    private val sectionClick: (sectionType: Int) -> Unit
) : BaseItemProvider<Any>() {

    /**
     * The selected section type is kept on the provider, not the view holder, so it survives
     * rebinds.
     */
    private var selectType = 1
    /**
     * Holds the section types that have content, in the order public, private, luxury, pet.
     */
    private val hasTypeList = mutableListOf<Int>()

    // The section row is kept in the adapter data as the string "28"
    override val itemViewType: Int = "28".toInt()
    override val layoutId: Int = R.layout.layout_photo_section

    /**
     * Limits the default choice to the first bind, so later binds keep a tapped or externally set
     * type.
     */
    private var defaultSelectOnce = false
    /**
     * Checks public, then luxury, then pet, then private, and takes the first that has content.
     * For example, no public photos but a non-empty luxury album with the luxury flag on gives 5.
     * If nothing matches, selectType keeps its current value, which starts at 1.
     */
    private fun getDefaultSelectTypeOnce(user: UserEntity) {
        if (defaultSelectOnce) return
        defaultSelectOnce = true
        when {
            user.photos.isNotEmpty() -> selectType = 1
            boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)
                    && user.luxuryAlbum.isNotEmpty() -> selectType = 5
            boolean(com.ralrofen.common.R.bool.is_show_pet_photo)
                    && user.petAlbum.isNotEmpty() -> selectType = 12
            user.hasPrivatePhoto() -> selectType = 2
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val llContent = helper.getView<LinearLayout>(R.id.llContent)
        val cbPublic = helper.getView<CheckedTextView>(R.id.cbPublic)
        val cbPrivate = helper.getView<CheckedTextView>(R.id.cbPrivate)
        val cbLuxury = helper.getView<CheckedTextView>(R.id.cbLuxury)
        val cbPet = helper.getView<CheckedTextView>(R.id.cbPet)

        val albumAdapter = getAdapter() as UserProfileBaseAdapter
        val user = albumAdapter.user
        getDefaultSelectTypeOnce(user)
        // The provider instance is reused for every bind, so the list from the previous bind must
        // be dropped.
        hasTypeList.clear()

        val publicAlbum = user.photos
        if (!publicAlbum.isNullOrEmpty()) {
            hasTypeList.add(1)
        }
        val privateAlbum = user.hasPrivatePhoto()
        if (privateAlbum) {
            // The private tab goes last for other users' albums unless the status is 1; otherwise it is second
            if (user.privateAlbumStatus != 1 && user.userId != UserManager.getInstance().user?.userId) {
                // Removing the view first means it never has a parent when addView runs, which
                // Android would reject with an exception.
                llContent.removeView(cbPrivate)
                llContent.addView(cbPrivate)
            } else {
                llContent.removeView(cbPrivate)
                // Index 1 puts the private tab right after the first child of llContent.
                llContent.addView(cbPrivate, 1)
            }
            hasTypeList.add(2)
        }
        val luxuryAlbum = user.luxuryAlbum
        if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo) && !luxuryAlbum.isNullOrEmpty()) {
            hasTypeList.add(5)
        }
        val petAlbum = user.petAlbum
        if (petAlbum.size > 0 && boolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            hasTypeList.add(12)
        }
        cbPublic.visible(hasTypeList.contains(1))
        cbPrivate.visible(hasTypeList.contains(2))
        cbLuxury.visible(hasTypeList.contains(5))
        cbPet.visible(hasTypeList.contains(12))
        // With zero or one section there is nothing to switch between, so the whole strip is
        // hidden.
        llContent.visible(hasTypeList.size > 1)

        changeSelectedType(cbPublic, cbPrivate, cbLuxury, cbPet)

        cbPublic.keepOriginTextSize(14f)
        cbPrivate.keepOriginTextSize(14f)
        cbLuxury.keepOriginTextSize(14f)
        cbPet.keepOriginTextSize(14f)
        // Handlers are set again on each bind. Each one updates the checks in place without a
        // rebind and then tells the host which section was chosen.
        cbPublic.click {
            selectType = 1
            changeSelectedType(cbPublic, cbPrivate, cbLuxury, cbPet)
            sectionClick.invoke(selectType)
        }
        cbPrivate.click {
            selectType = 2
            changeSelectedType(cbPublic, cbPrivate, cbLuxury, cbPet)
            sectionClick.invoke(selectType)
        }
        cbLuxury.click {
            selectType = 5
            changeSelectedType(cbPublic, cbPrivate, cbLuxury, cbPet)
            sectionClick.invoke(selectType)
        }
        cbPet.click {
            selectType = 12
            changeSelectedType(cbPublic, cbPrivate, cbLuxury, cbPet)
            sectionClick.invoke(selectType)
        }
    }

    /**
     * Checks only the tab that matches selectType. The value 1000, or any type outside 1, 2, 5 and
     * 12, leaves all four tabs unchecked.
     */
    private fun changeSelectedType(
        cbPublic: CheckedTextView,
        cbPrivate: CheckedTextView,
        cbLuxury: CheckedTextView,
        cbPet: CheckedTextView
    ) {
        if (selectType == 1000) {
            cbPublic.isChecked = false
            cbPrivate.isChecked = false
            cbLuxury.isChecked = false
            cbPet.isChecked = false
        } else {
            cbPublic.isChecked = selectType == 1
            cbPrivate.isChecked = selectType == 2
            cbLuxury.isChecked = selectType == 5
            cbPet.isChecked = selectType == 12
        }
    }

    /**
     * A type equal to the current one returns early and causes no rebind.
     */
    fun updateSelectType(photoType: Int) {
        if (selectType != photoType) {
            selectType = photoType
            notifyPhotoSection()
        }
    }

    /**
     * Finds the section row by its string marker in the adapter data and rebinds it, so convert
     * applies the new selectType.
     */
    fun notifyPhotoSection() {
        getAdapter()?.apply {
            val index = data.indexOfFirst { it == "28" }
            notifyItemChanged(index)
        }
    }
}
