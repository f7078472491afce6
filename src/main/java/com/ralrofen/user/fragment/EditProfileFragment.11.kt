package com.ralrofen.user.fragment

import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.ChangeAlbumOrderEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.user.adapter.EditPhotoAdapter
import com.ralrofen.user.adapter.MyProfileVideoAdapter
import com.ralrofen.user.dialog.ChooseUploadVideoDialog
import com.ralrofen.user.dialog.GalleryPhotoDialog
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.service.UploadUserInfoService

class EditProfileFragment : BaseFragment() {
    lateinit var userInfo: UserEntity
    private var rateUsIsShow = false
    private lateinit var mPhotoAdapter: EditPhotoAdapter
    private var showPublicPhotoCount = 0

    private val photoList: MutableList<PhotoEntity> = mutableListOf()

    private var publicPhotoList: MutableList<PhotoEntity> = mutableListOf()

    private var privatePhotoList: List<PhotoEntity> = mutableListOf()

    private var luxuryPhotoList: MutableList<PhotoEntity> = mutableListOf()

    private var petPhotoList: MutableList<PhotoEntity> = mutableListOf()

    //展示本联系照片
    private var pictureBeanList: List<PhotoEntity> = mutableListOf()


    private var firstIn: Boolean = false

    private fun setAvatar(
        photoEntity: PhotoEntity, showloading: Boolean, finish: () -> Unit
    ) {
        if (showloading) showLoading()
        ApiService.api.setAvatar(photoEntity.attachId).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<Boolean>(null, {
                    // The cached user's avatar URL changes only on success. finish runs from the
                    // subscriber's last callback, which also drops the loading state.
                    UserManager.getInstance().user?.photo = photoEntity.url
                }, {
                }, {
                    if (showloading) dismissLoading()
                    finish.invoke()
                })
            )
    }

    /**
     * 上传视频选择弹框
     */
    fun uploadVideoDialog() {
        val mChooseUploadVideoDialog = ChooseUploadVideoDialog(requireContext(), {
            // Both choices use request code 1111, so the activity receives the result under one
            // code.
            go("/recordVideo/edit", requireActivity(), 1111)
            AnalysisHelper.logEvent("Edit_Profile_My_video_Album_Page_View")
        }) {
            go("/recordVideo/record", requireActivity(), 1111)
            AnalysisHelper.logEvent("Edit_Profile_My_video_Take_page_view")
        }
        mChooseUploadVideoDialog.show()
        AnalysisHelper.logEvent("Edit_Profile_My_Video_Upload")
    }

    private fun initPhotoList() {
        val gridPhotoLayoutManger =
            SpannedGridLayoutManager(requireContext(), { position ->
                return@SpannedGridLayoutManager if (position == 0) {
                    SpannedGridLayoutManager.SpanInfo(2, 2)
                } else {
                    SpannedGridLayoutManager.SpanInfo(1, 1)
                }
            }, 3, 1.0f)
        getRvEditProfilePhoto().layoutManager = gridPhotoLayoutManger

        // Filled before the adapter is built, because the adapter is given photoList itself.
        initPhotoData()
        mPhotoAdapter = EditPhotoAdapter(requireContext(), photoList) { position ->

            if (position >= photoList.size) {
                /**
                 * 添加照片
                 */
                jumpAddPhoto()
            } else {
                val photo = photoList[position]
                // Public is checked first. The type codes passed below match the tags set in
                // initPhotoData.
                if (publicPhotoList.contains(photo)) {
                    /**
                     * 公有照片
                     */
                    if (position + 1 < 6 && position + 1 < showPublicPhotoCount) {
                        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()

                        GalleryPhotoDialog(
                            this, position = position
                        ).show()
                    } else {
                        go("/user/managePhoto")
                    }
                } else if (privatePhotoList.contains(photo)) {
                    /**
                     * 私有照片
                     */
                    go("/user/managePhoto", action = { withInt("type", 1002) })
                } else if (luxuryPhotoList.contains(photo)) {
                    /**
                     * 豪车
                     */
                    go("/user/managePhoto", action = { withInt("type", 1003) })
                } else if (petPhotoList.contains(photo)) {
                    /**
                     * 宠物
                     */
                    go("/user/managePhoto", action = { withInt("type", 1007) })
                }
            }
        }.also {
            it.setOnActionListener(object : EditPhotoAdapter.OnActionListener {
                override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                    changePhotoOrder(fromPosition, toPosition)
                }
            })
        }
        getRvEditProfilePhoto().adapter = mPhotoAdapter
        // Drags reach changePhotoOrder through the adapter's onItemMoved.
        val callback = ManagePhotoItemTouchHelperCallback(mPhotoAdapter as ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter)
        ItemTouchHelper(callback).attachToRecyclerView(getRvEditProfilePhoto())
    }

    /**
     * Reorders locally first, then sends the whole public id order as album 1. On success the list
     * is replaced by the server's order, so the server's result wins over the local move.
     */
    private fun changePhotoOrder(fromPosition: Int, toPosition: Int) {
        if (publicPhotoList.isEmpty()) return
        EditProfileFragment@ this.publicPhotoList.moveItem(fromPosition, toPosition)
        val attachidList = publicPhotoList.map { it.attachId }.toMutableList()
        showLoading()
        ApiService.api.changePhotoOrder(1, attachidList).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber<AlbumEntity>(this, { album ->
                EditProfileFragment@ this.publicPhotoList.apply {
                    clear()
                    addAll(album.photos)
                }
                UserManager.getInstance().user?.photos = publicPhotoList
                EventBusHelper.post(ChangeAlbumOrderEvent())
                // Slot 0 is the large tile and holds the avatar, so a move into or out of it sets
                // the new first photo as avatar, rebuilds the grid and queues a profile update.
                if (fromPosition == 0 || toPosition == 0) {
                    setAvatar(album.photos[0], false) {
                        userInfo.updatePhotoList(album)
                        //修改头像之后要刷新列表
                        initPhotoList()
                        updateProfile("", "")
                    }
                } else {
                    dismissLoading()
                }
            }, {
                dismissLoading()
            })
        )
    }

    private fun MutableList<PhotoEntity>.moveItem(fromIndex: Int, toIndex: Int) {
        // Indexes are clamped to the list size, and a negative target leaves the list unchanged.
        val newFromIndex = fromIndex.coerceAtMost(size)
        val newToIndex = toIndex.coerceAtMost(size)
        if (newToIndex < 0 || newToIndex - 1 > size) {
            return
        }
        add(newToIndex, removeAt(newFromIndex))
    }

    fun jumpAddPhoto(maxSize: Int = 0) {
        // With no explicit limit, the remaining capacity is used. For example, a configured 9 with
        // 4 public photos allows 5 more.
        val mMaxSize = if (maxSize <= 0) int(R.integer.private_album_num) - publicPhotoList.size else maxSize
        PermissionHelper.requestByPhoto(requireActivity()) {
            go("/common/addPhoto",
                action = {
                    withInt("maxSelectedPhoto", mMaxSize)
                })
        }
        AnalysisHelper.logEvent("Edit_Profile_Grid_Upload_Touch")
    }

    private fun initPhotoData() {
        // apply returns the same list, so publicPhotoList is userInfo.photos itself. moveItem and
        // the type tags change the user's data directly.
        publicPhotoList = userInfo.photos.apply {
            forEach {
                it.type = 1001
            }
        }

        privatePhotoList = userInfo.privateAlbum.apply {
            forEach {
                it.type = 1002
            }
        }
        if (boolean(R.bool.is_show_luxury_photo)) {
            luxuryPhotoList = userInfo.luxuryAlbum.apply {
                forEach {
                    it.type = 1003
                }
            }
        }
        if (boolean(R.bool.is_show_pet_photo )) {
            petPhotoList = userInfo.petAlbum.apply {
                forEach {
                    it.type = 1007
                }
            }
        }
        val privatePhotoList1 = privatePhotoList.subList(0, privatePhotoList.size.coerceAtMost(1))
        val luxuryPhotoList1 = luxuryPhotoList.subList(0, luxuryPhotoList.size.coerceAtMost(1))
        val petPhotoList1 = petPhotoList.subList(0, petPhotoList.size.coerceAtMost(1))

        // The grid shows six tiles. Each non-empty private, luxury or pet album takes one of them.
        // For example, private and pet present leaves 4 public photos plus 2 album covers.
        showPublicPhotoCount = 6
        if (privatePhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        if (luxuryPhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        if (petPhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        // A subList is a view of publicPhotoList, but photoList below takes copies of the
        // elements, so it stays fixed until the next rebuild.
        pictureBeanList = publicPhotoList.subList(0, publicPhotoList.size.coerceAtMost(showPublicPhotoCount))
        Flog.d("firstIn:$firstIn")
        // Suffixes are appended only on the first entry. The flag and the preference are cleared
        // so later rebuilds don't append them again.
        if (firstIn) {
            publicPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            petPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            luxuryPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            firstIn = false
            SharedPreferenceUtil.put("need_refresh_profile_photo", false)
        }
        photoList.clear()
        photoList.addAll(pictureBeanList)
        photoList.addAll(privatePhotoList1)
        photoList.addAll(luxuryPhotoList1)
        photoList.addAll(petPhotoList1)
    }

    private fun getLocationStr(city: String? = "", state: String?, country: String?): String {
        val sBuffer = StringBuffer()
        // Empty parts and "N/A" are skipped and the rest joined with ", ". For example, "Austin",
        // "N/A", "US" gives "Austin, US".
        if (!TextUtils.isEmpty(city) && "N/A" != city) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(city)
        }
        if (!TextUtils.isEmpty(state) && "N/A" != state) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(state)
        }
        if (!TextUtils.isEmpty(country) && "N/A" != country) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(country)
        }
        return sBuffer.toString()
    }

    fun updateProfile(paramsName: String, paramsInfo: String) {
        // The rate-us dialog shows at most once per fragment instance.
        if (boolean(R.bool.is_showing_rate_us) && !rateUsIsShow) {
            showRateUsDialog()
            rateUsIsShow = true
        }
        val intent = Intent(requireContext(), UploadUserInfoService::class.java)
        intent.putExtra("updateName", paramsName)
        intent.putExtra("updateInfo", paramsInfo)
        // The upload runs in the work service, not in this fragment.
        UploadUserInfoService.enqueueWork(requireContext(), intent)
    }

    private fun removeLastComma(str: String): String {
        // Looks at the character before the last one, so a trailing ", " is cut. For example, "ab,
        // " gives "ab".
        return if (str.isNotEmpty() && str[str.lastIndex - 1].toString() == ",") str.substring(
            0, str.lastIndex - 1
        ) else str
    }

    companion object {
        private fun onVideoItemClick(
            videoAdapter: MyProfileVideoAdapter,
            mContext: EditProfileFragment,
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            val item = videoAdapter.data[position]
            // An item with no cover URL opens the upload chooser instead of playback.
            if (item.coverUrl.isEmpty()) {
                mContext.uploadVideoDialog()
            } else {
                goPlayVideo(item, mContext.userInfo.userId)
            }
        }
    }
}
