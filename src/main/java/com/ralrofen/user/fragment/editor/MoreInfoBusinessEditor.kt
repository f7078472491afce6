/*
 * Shows the business story section of the profile editor when the has_business_info resource is
 * true: its text, an optional industry subtitle and a horizontal strip of attachment thumbnails.
 * attach wires taps to the career-list editor and builds the adapter once through initPhotos.
 * update then refills the shared photos list, updates the adapter and rebuilds the text. Tapping a
 * thumbnail plays the first video when any video attachment exists, and otherwise opens the photo
 * browser at the tapped index.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter

class MoreInfoBusinessEditor(root: Fragment) : BaseEditor(root) {


    private val layoutBusiness by bind<View>(this, R.id.layout_business_story)
    private val tvBusinessContent by bind<ExpandableTextView>(this, R.id.tv_business_story_content)
    private val tvBusinessSubTitle by bind<TextView>(this, R.id.tv_business_story_sub_title)
    private var photoAdapter: MoreInfoGalleryAdapter? = null
    private val rvPhotos by bind<RecyclerView>(this, R.id.rv_business_photos)
    /**
     * URL list handed to the adapter. update clears and refills it, but initPhotos only appends,
     * so initPhotos relies on it starting empty.
     */
    private val photos = mutableListOf<String>()

    override fun attach() {
        if (boolean(com.ralrofen.common.R.bool.has_business_info)) {
            layoutBusiness.visible()
            layoutBusiness.click {
                jumpEditBusiness()
            }
            // Text is built and made clickable only when content exists. With empty content the
            // text stays unset and not clickable until update calls buildContent.
            if (userInfo.businessStory.content.isNotEmpty()) {
                buildContent()
                tvBusinessContent.isClickable = true
                tvBusinessContent.click {
                    jumpEditBusiness()
                }
            } else {
                tvBusinessContent.isClickable = false
            }
            initPhotos()
        } else {
            layoutBusiness.gone()
        }
    }

    override fun update() {
        super.update()
        // The flag is checked again because the views and adapter are set up only when it is true;
        // otherwise photoAdapter stays null.
        if (boolean(com.ralrofen.common.R.bool.has_business_info)) {
            rvPhotos.visible(userInfo.businessStory.attachments.isNotEmpty())
            photos.clear()
            photos.addAll(userInfo.businessStory.attachments.map { it.url })
            // isVideo is updated before setList so it matches the new attachments.
            photoAdapter?.isVideo = userInfo.businessStory.videoAttachments.isNotEmpty()
            photoAdapter?.setList(photos)
            buildContent()
        }
    }

    private fun buildContent() {
        tvBusinessContent.setOriginalText(
            userInfo.businessStory.content.replaceBlankLeaveOne("\n")
        )
        // The subtitle appears only for a non-empty smallerContent, so "Retail" becomes "Industry:
        // Retail". Otherwise it is hidden, so a value from an earlier update does not linger.
        if (userInfo.businessStory.smallerContent.isNotEmpty()) {
            val industry = userInfo.businessStory.smallerContent
            tvBusinessSubTitle.text = "Industry: $industry"
            tvBusinessSubTitle.visible()
        } else {
            tvBusinessSubTitle.gone()
        }
    }

    private fun initPhotos() {
        rvPhotos.visible(userInfo.businessStory.attachments.isNotEmpty())
        photos.addAll(userInfo.businessStory.attachments.map { it.url })
        photoAdapter =
            MoreInfoGalleryAdapter(MoreInfoGalleryAdapter.NOT_ACTION, isVideo = userInfo.businessStory.videoAttachments.isNotEmpty())
        photoAdapter?.setList(photos)
        photoAdapter?.setItemClick {
            // Any video attachment makes every thumbnail play the first video, whatever index was
            // tapped.
            if (userInfo.businessStory.videoAttachments.isNotEmpty()) {
                goPlayVideo(url = userInfo.businessStory.videoAttachments[0].url)
            } else {
                previewPhoto(it, userInfo.businessStory.attachments)
            }
        }
        rvPhotos.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        // Adds 12dp spacing between the horizontal items.
        rvPhotos.addLinearItemDecoration(true, 12.dp2Px(), false, false)
    }

    private fun jumpEditBusiness() {
        go("/tabAppCenter/edit_career_list")
    }

    private fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val list = mutableListOf<PhotoEntity>()
        attachments.forEach {
            // Only the URL carries over into each PhotoEntity.
            list.add(PhotoEntity(url = it.url))
        }
        go("/common/photoBrowser") {
            // The browser receives the photos and the current user as JSON strings, along with a
            // preview flag and an origin tag.
            withString("photos", JsonUtil.toJson(list))
            // A negative index is clamped to 0, so -1 opens the first photo.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
