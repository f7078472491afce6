package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.InsPhotoInfoEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.SpotifyMusicChangeEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.event.UpdateFavoriteThingEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateWishEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.ExperienceEditor
import com.ralrofen.user.fragment.editor.FavoriteThingEditor
import com.ralrofen.user.fragment.editor.FriendlyJokesEditor
import com.ralrofen.user.fragment.editor.OccupationEditor
import com.ralrofen.user.fragment.editor.SchoolEditor
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.base.clearAllEditor
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.fragment.utils.ProfileScoreScrollHelper
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper
import com.ralrofen.user.service.UploadPhotoService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

class EditProfileFragment : BaseFragment() {
    private lateinit var userInfo: UserEntity
    private var insPhotos: ArrayList<PhotoEntity> = ArrayList()

    private var profileScrollHelper: ProfileScrollHelper? = null

    private var profileViewUpdateHelper: ProfileViewUpdateHelper? = null
    private var profileScoreScrollHelper: ProfileScoreScrollHelper? = null

    private var publicPhotoList = listOf<PhotoEntity>()
    private var privatePhotoList = listOf<PhotoEntity>()
    private var jokesEditor: FriendlyJokesEditor? = null
    private var experienceEditor: ExperienceEditor? = null
    private var schoolEditor: SchoolEditor? = null
    private var occupationEditor: OccupationEditor? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateHelpCenter(event: UpdateFriendlyJokeEvent) {
        // The editor reads from userInfo, so it is refreshed first; this throws if no user is
        // logged in.
        userInfo = UserManager.instance.user!!
        jokesEditor?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateExperienceEvent(event: UpdateExperienceEvent) {
        experienceEditor?.updateContent(event.content)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFavoriteThing(event: UpdateFavoriteThingEvent) {
        getEditor(FavoriteThingEditor::class.java)?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyWish(event: UpdateWishEvent) {
        userInfo = UserManager.instance.user!!
        // Blank or missing wish content leaves the text already shown.
        if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().isNotEmpty()) {
            tvAboutMyGoalContent.setOriginalText(replaceBlankLeaveOne(userInfo.wishGoal!!.content, "\n"))
        }
    }

    override fun onPause() {
        super.onPause()
        // Music stops and the school and occupation editors save on every pause, not only when
        // leaving the screen.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        schoolEditor?.saveSchool()
        occupationEditor?.saveOccupation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player and helpers are tied to the view, so they are released with it.
        MusicPlayerHelper.instance.release()
        profileViewUpdateHelper?.dispose()
        profileScrollHelper?.dispose()
        profileScoreScrollHelper?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Event subscriptions last until the fragment itself is destroyed, outside the view's
        // lifetime.
        EventBusHelper.unregister(this)
        clearAllEditor()
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 1211 is handled; any other result or a null
        // Intent leaves the Ins section unchanged.
        if (requestCode == 1211 && resultCode == Activity.RESULT_OK) {
            data?.let {
                val insData = data.getSerializableExtra("data")
                Log.d("edit_profile", "onActivityResult => data: $insData")
                insData?.let {
                    // The "data" extra must be an InsPhotoInfoEntity, or this cast throws
                    // ClassCastException.
                    insData as InsPhotoInfoEntity
                    // This local list shadows the insPhotos property, which this method never
                    // assigns.
                    val insPhotos = arrayListOf<PhotoEntity>()
                    insData.data.forEach {
                        // A post with no children becomes one photo; a post with children adds
                        // only its children. For example, one single post plus one carousel of 3
                        // gives 4 photos.
                        if (it.children.data.isEmpty()) {
                            val photo = PhotoEntity()
                            photo.url = it.media_url
                            insPhotos.add(photo)
                        } else {
                            it.children.data.forEach {
                                val photo = PhotoEntity()
                                photo.url = it.media_url
                                insPhotos.add(photo)
                            }
                        }
                    }
                    val photoList = insPhotos.map {
                        GalleryModel().apply {
                            path = it.url
                        }
                    }
                    // Type 4 and the "ins" platform marker tell the upload service where these
                    // photos came from.
                    val intent = Intent(requireContext(), UploadPhotoService::class.java).apply {
                        putExtra("photoList", Gson().toJson(photoList))
                        putExtra("type", 4)
                        putExtra("open_from", "EditProfile")
                        putExtra("PHOTO_FROM_PLATFROM", "ins")
                    }
                    requireContext().startService(intent)
                    // The flattened list is cached under this key with a lifetime value of 432000.
                    CacheManager.instance.put(
                        "CACHE_KEY_INS_PHOTOS",
                        insPhotos as Serializable,
                        432000
                    )
                    // The connect prompt is hidden only after a non-null payload arrives.
                    layoutConnectIns.visible(false)
                    layoutInsPhotos.visible(true)
                    setInsPhotos(insPhotos)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSpotifyMusicChangeEvent(event: SpotifyMusicChangeEvent) {
        getEditor(SpotifyMusicEditor::class.java)?.update()
    }

    private fun dealCommentPhoto(attachId: String?, userId: String?, photoCommentCnt: Int) {
        // Comment counts from other users' photos are ignored.
        if (userId != UserManager.instance.user?.userId) {
            return
        }
        // Both albums are scanned, and every item with a matching attachId is updated.
        for (item in privatePhotoList) {
            if (item.attachId == attachId) {
                item.commentCnt = photoCommentCnt
            }
        }

        for (item in publicPhotoList) {
            if (item.attachId == attachId) {
                item.commentCnt = photoCommentCnt
            }
        }
    }

    private fun updatePhotoData(photo: PhotoEntity) {
        val photoId = photo.attachId
        val photoIndex = userInfo.photos.indexOfFirst {
            it.attachId == photoId
        }
        // Public photos are searched first; the private album is checked only when the id is not
        // among them. Only the first match in either list changes.
        if (photoIndex != -1) {
            (userInfo.photos[photoIndex]).url = photo.url
        } else {
            val privatePhotoIndex = userInfo.privateAlbum.indexOfFirst {
                it.attachId == photoId
            }
            // Caching is turned off for the private photo so its new url is loaded rather than a
            // cached image.
            if (privatePhotoIndex >= 0) {
                (userInfo.privateAlbum[privatePhotoIndex]).useCache = false
                (userInfo.privateAlbum[privatePhotoIndex]).url = photo.url
            }
        }
    }

    private fun requestCustomizedTags() {
        // A missing user sends 0, and a userId that is not numeric throws NumberFormatException.
        ApiService.api.getCustomizedHobby(UserManager.instance.user?.userId?.toInt() ?: 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<CustomizedHobbyEntity>>(
                onSuccess = {
                    userInfo.customizedHobbyList = it.toMutableList()
                    userModel.customizedHobbyList.value = it.toMutableList()
                    initHobbies()
                },
            ))
    }

    private fun initVideoList() {}

    companion object

    inner class EditProfileInsPhotosVp2Adapter :
        BaseQuickAdapter<List<PhotoEntity>,
                BaseViewHolder>(R.layout.item_user_profile_ins_photos_child) {

        override fun convert(holder: BaseViewHolder, item: List<PhotoEntity>) {
            // This is the page position, passed to the browser as "start".
            val index = holder.bindingAdapterPosition
            val rv = holder.getView<RecyclerView>(R.id.recycler)
            // A new grid of three columns and a new child adapter are created on every bind.
            rv.layoutManager = GridLayoutManager(context, 3)
            val adapter = EditProfileInsPhotosRecyclerAdapter()
            adapter.setOnItemClickListener { _, _, position ->
                val photoList = mutableListOf<PhotoEntity>()
                photoList.addAll(insPhotos)
                // Opens the photo browser on a snapshot of all Ins photos, starting at the tapped page and item
                go("/common/photoBrowser") {
                    it.putBoolean("can_edit", true)
                    it.putSerializable("list", photoList as Serializable)
                    it.putInt("start", index)
                    it.putInt("from", position)
                    it.putBoolean("show_comment", false)
                }
            }
            rv.adapter = adapter
            adapter.setList(item)
        }
    }

    inner class EditProfileInsPhotosRecyclerAdapter :
        BaseQuickAdapter<PhotoEntity,
                BaseViewHolder>(R.layout.item_user_profile_ins_photos_child_item) {
        override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
            holder.getView<ImageView>(R.id.iv).load(item.url)
        }
    }

}
