/*
 * Builds the mixed photo grid of a user profile on a provider-based multi-type adapter, where each
 * PhotoEntity is routed by its type field to one of the item providers registered in init.
 * setPhotos turns a UserEntity into one flat list: public photos, then the private album, luxury,
 * pet and custom photos as resource flags allow, then reminder cards of types 1004 to 1006. It
 * submits that list through the diff callback. The preview flag, the private album status and the
 * current user's gold state decide where private photos go and which reminder cards appear.
 */
package com.ralrofen.profile.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.profile.adapter.diff.DiffPhotoCallback

class UserProfilePhotosAdapter(
    lifecycleOwner: LifecycleOwner,
    private var isPreview: Boolean = false,
    private var userEntity: UserEntity?,
    private val photoReminder: () -> Unit,
    private val goUpgrade: () -> Unit,
    private val jumpBrowser: (PhotoEntity) -> Unit,
    private val requestPrivate: () -> Unit,
) : BaseProviderMultiAdapter<PhotoEntity>() {

    /**
     * Set by setPhotos to the number of entries before any reminder card is added, so a 1002
     * private header counts but 1004 to 1006 cards do not; it stays 0 after a loading call.
     */
    var truePhotosCount = 0
    /**
     * Ten entries, keys 0 to 9, built only on first access.
     */
    private val localPrivateImageMap by lazy {
        hashMapOf(
            0 to R.drawable.private_background1,
            1 to R.drawable.private_background2,
            2 to R.drawable.private_background3,
            3 to R.drawable.private_background4,
            4 to R.drawable.private_background5,
            5 to R.drawable.private_background6,
            6 to R.drawable.private_background7,
            7 to R.drawable.private_background8,
            8 to R.drawable.private_background9,
            9 to R.drawable.private_background10,
        )
    }

    fun isPreview(): Boolean {
        return isPreview
    }

    fun setPreview(preview: Boolean) {
        isPreview = preview
    }

    init {
        addItemProvider(UserProfilePhotoPublicProvider(lifecycleOwner, { jumpBrowser.invoke(it) }))
        addItemProvider(
            UserProfilePhotoPrivateProvider(
                lifecycleOwner, { requestPrivate.invoke() }, { jumpBrowser.invoke(it) })
        )
        addItemProvider(UserProfilePhotoUpgradeProvider(lifecycleOwner, { goUpgrade.invoke() }))
        addItemProvider(
            UserProfilePhotoLuxuryProvider(
                lifecycleOwner, { jumpBrowser.invoke(it) })
        )
        addItemProvider(UserProfilePhotoPetProvider(lifecycleOwner, { jumpBrowser.invoke(it) }))
        // setPhotos adds custom album photos under this same flag, so those entries always have a
        // matching provider.
        if (boolean__4(R.bool.has_custom_album)) {
            addItemProvider(UserProfilePhotoCustomProvider(lifecycleOwner, jumpBrowser))
        }
        addItemProvider(UserProfilePhotoRemindProvider({ photoReminder.invoke() }))
        addItemProvider(UserProfilePhotoEmptyProvider())
        setDiffCallback(DiffPhotoCallback())
    }

    /**
     * The provider is chosen by the entity's own type value, so reminder entries only need their
     * type set to reach their provider.
     */
    override fun getItemType(data: List<PhotoEntity>, position: Int): Int {
        return data[position].type
    }

    @JvmName("privateImageMap") private fun getLocalPrivateImageMap(): HashMap<Int, Int> {
        return localPrivateImageMap
    }

    fun setPhotos(user: UserEntity, showLoading: Boolean = false) {
        userEntity = user
        truePhotosCount = 0
        val tempList: MutableList<PhotoEntity> = ArrayList()
        // Loading submits an empty list and skips every section below.
        if (showLoading) {
            setDiffNewData(tempList)
            return
        }
        //添加真实照片
        if (user.photos.size > 0) {
            tempList.addAll(user.photos)
        }
        //是否添加私照
        if (user.privateAlbumStatus == 1 || isPreview) {
            //添加私照
            addPrivatePhoto(user, tempList)
        }
        if (boolean__4(R.bool.is_show_luxury_photo)) {
            tempList.addAll(user.luxuryAlbum)
        }
        if (boolean__4(R.bool.is_show_pet_photo)) {
            tempList.addAll(user.petAlbum)
        }
        if (boolean__4(R.bool.has_custom_album)) {
            addCustomPhoto(user, tempList)
        }
        if (user.privateAlbumStatus != 1 && !isPreview) {
            addPrivatePhoto(user, tempList)
        }
        // Counted before the reminder cards below are appended.
        truePhotosCount = tempList.size
        if (isPreview) {
            if (truePhotosCount == 0) {
                val remind = PhotoEntity()
                remind.type = 1006
                remind.localImage = R.drawable.bg_def_private_1
                tempList.add(remind)
            }
        } else {
            var showGoUpgrade: Boolean
            var showApplyPrivate: Boolean
            // Both branches compute the upgrade card the same way; only non-gold viewers can get
            // the apply-private card.
            if (UserManager.instance.user?.isGold() == true) {
                showGoUpgrade = getUserPublicAndLuxuryCount() <= 3
                showApplyPrivate = false
            } else {
                showGoUpgrade = getUserPublicAndLuxuryCount() <= 3
                // Example: 1 public photo, an empty private album and privateAlbumCnt 5 gives
                // false, because the private header placeholder already stands for that album.
                showApplyPrivate = getUserPublicAndLuxuryCount() > 0
                        && (user.privateAlbum.isNotEmpty() || user.privateAlbumCnt == 0)
            }
            if (showGoUpgrade) {
                val remind = PhotoEntity()
                remind.type = 1005
                remind.localImage = R.drawable.bg_def_private_1
                tempList.add(remind)
            }
            if (showApplyPrivate) {
                val remind = PhotoEntity()
                remind.type = 1004
                remind.localImage = R.drawable.bg_def_private_1
                tempList.add(remind)
            }
            // Ensures a non-preview list is never submitted empty, by adding a type 1006 card.
            if (tempList.size == 0) {
                val remind = PhotoEntity()
                remind.type = 1006
                remind.localImage = R.drawable.bg_def_private_1
                tempList.add(remind)
            }
        }
        setDiffNewData(tempList)
    }

    private fun addCustomPhoto(user: UserEntity, tempList: MutableList<PhotoEntity>) {
        if (user.customAlbum.isNotEmpty()) {
            for (custom in user.customAlbum) {
                tempList.addAll(custom.photos)
            }
        }
    }

    private fun addPrivatePhoto(user: UserEntity, tempList: MutableList<PhotoEntity>) {
        // Example: privateAlbum empty and privateAlbumCnt 3 adds one placeholder with status 1
        // instead of photos; an empty album with count 0 adds nothing.
        if ((user.privateAlbum.isEmpty()) && user.privateAlbumCnt > 0) {
            val header = PhotoEntity()
            header.status = 1
            header.type = 1002
            header.localImage = R.drawable.private_background1
            tempList.add(header)
        } else {
            tempList.addAll(user.privateAlbum)
        }
    }

    val user: UserEntity?
        get() = userEntity

    fun setRequestPrivateAccess(status: Int? = null) {
        // A null status becomes 2; the list is redrawn but not rebuilt, so placement of private
        // photos changes only on the next setPhotos call.
        userEntity?.privateAlbumStatus = status ?: 2
        notifyDataSetChanged()
    }

    /**
     *  计算出 公开 + 豪华相册的总数
     */
    private fun getUserPublicAndLuxuryCount(): Int {
        // Reads the stored userEntity, which setPhotos replaces first, so counts match the user
        // being built.
        val publicCount = userEntity?.photos?.size ?: 0
        return if (boolean__4(R.bool.is_show_luxury_photo)) {
            val luxuryCount = userEntity?.luxuryAlbum?.size ?: 0
            publicCount + luxuryCount
        } else {
            publicCount
        }
    }

}
