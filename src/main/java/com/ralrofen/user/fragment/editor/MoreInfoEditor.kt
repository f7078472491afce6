/*
 * Fills the profile's more-info section from userInfo: an optional body shape block with text and
 * a horizontal strip of attachment thumbnails, and a favorite daily quote with an author line.
 * attach wires the clicks and sets the first content, and it builds the gallery adapter through
 * initPhotos. update refreshes the same views later, reusing that photos list and adapter. Both
 * methods check the has_body_shape_info flag, so the body shape views are touched only while it is
 * on.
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter

class MoreInfoEditor(root: Fragment) : BaseEditor(root) {

    private val layoutBodyShape by bind<View>(R.id.layout_body_shape_story)
    private val tvBodyShapeContent by bind<ExpandableTextView>(R.id.tv_body_shape_story_content)
    private val layoutQuoteShape by bind<View>(R.id.layout_quote_story)
    private val tvQuoteContent by bind<ExpandableTextView>(R.id.tv_quote_story_content)
    private val tvProfileAuthor by bind<TextView>(R.id.tv_profile_author)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_body_shape_photos)
    /**
     * Attachment URLs shown by the gallery. initPhotos fills it and hands it to the adapter, and
     * update clears and refills this same list.
     */
    private var photos = mutableListOf<String>()
    /**
     * Stays null unless initPhotos ran, which happens only when the body shape flag is on, so
     * update reaches it through ?. calls.
     */
    private var photoAdapter: MoreInfoGalleryAdapter? = null

    override fun attach() {
        if (com.ralrofen.common.R.bool.has_body_shape_info.boolean()) {
            layoutBodyShape.visible()
            layoutBodyShape.click {
                jumpEditBodyShape()
            }
            // With empty text the content view is left unclickable, but the surrounding layout's
            // click still opens the editor.
            if (userInfo.bodyShapeStory.content.isNotEmpty()) {
                tvBodyShapeContent.originalText = userInfo.bodyShapeStory.content.replaceBlankLeaveOne("\n")
                tvBodyShapeContent.isClickable = true
                tvBodyShapeContent.click {
                    jumpEditBodyShape()
                }
            } else {
                tvBodyShapeContent.isClickable = false
            }
            initPhotos()
        } else {
            layoutBodyShape.gone()
        }

        layoutQuoteShape.click {
            go("/tabAppCenter/quotes_edit")
        }
        if (userInfo.myFavoriteDailyQuotes.content.isNotEmpty()) {
            tvQuoteContent.originalText = userInfo.myFavoriteDailyQuotes.content.replaceBlankLeaveOne("\n")
        }
        // The author line shows only when the author is non-empty, formatted through the
        // profile_author string resource.
        if (userInfo.myFavoriteDailyQuotes.smallerContent.isNotEmpty()) {
            tvProfileAuthor.text = com.ralrofen.common.R.string.profile_author.string(userInfo.myFavoriteDailyQuotes.smallerContent)
        } else {
            tvProfileAuthor.gone()
        }
    }

    override fun update() {
        super.update()

        if (com.ralrofen.common.R.bool.has_body_shape_info.boolean()) {
            rvPhotos.visible(userInfo.bodyShapeStory.attachments.isNotEmpty())
            // Cleared first because initPhotos already added the URLs. Without this, each update
            // would append duplicates.
            photos.clear()
            photos.addAll(userInfo.bodyShapeStory.attachments.map { it.url })
            // Follows the same rule as initPhotos: any video attachment switches the adapter to
            // video mode.
            photoAdapter?.isVideo = userInfo.bodyShapeStory.videoAttachments.isNotEmpty()
            photoAdapter?.setList(photos)
            tvBodyShapeContent.originalText = userInfo.bodyShapeStory.content.replaceBlankLeaveOne("\n")
        }

        if (userInfo.myFavoriteDailyQuotes.content.isNotEmpty()) {
            tvQuoteContent.originalText = userInfo.myFavoriteDailyQuotes.content.replaceBlankLeaveOne("\n")
        } else {
            // Set explicitly so a quote removed since attach stops showing its old text.
            tvQuoteContent.originalText = ""
        }
        if (userInfo.myFavoriteDailyQuotes.smallerContent.isNotEmpty()) {
            // Shown again because attach or an earlier update may have hidden it.
            tvProfileAuthor.visible()
            tvProfileAuthor.text = com.ralrofen.common.R.string.profile_author.string(userInfo.myFavoriteDailyQuotes.smallerContent)
        } else {
            tvProfileAuthor.gone()
        }
    }

    private fun initPhotos() {

        rvPhotos.visible(userInfo.bodyShapeStory.attachments.isNotEmpty())
        photos.addAll(userInfo.bodyShapeStory.attachments.map { it.url })

        photoAdapter = MoreInfoGalleryAdapter(
            MoreInfoGalleryAdapter.NOT_ACTION,
            isVideo = userInfo.bodyShapeStory.videoAttachments.isNotEmpty()
        ).apply {
            setList(photos)
            // A body shape video takes precedence over the photo preview
            setItemClick {
                // Any video wins whichever thumbnail was tapped, and only the first video's URL is
                // played. Otherwise the tapped index goes to the photo browser.
                if (userInfo.bodyShapeStory.videoAttachments.isNotEmpty()) {
                    goPlayVideo(url = userInfo.bodyShapeStory.videoAttachments[0].url)
                } else {
                    previewPhoto(it, userInfo.bodyShapeStory.attachments)
                }
            }
        }

        // Thumbnails scroll horizontally, spaced by a 16dp item decoration.
        rvPhotos.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addLinearItemDecoration(true, 16.dp2Px(), false, false)
    }

    private fun jumpEditBodyShape() {
        go("/tabAppCenter/edit_body_shape")
    }

    /**
     * Turns the attachments into PhotoEntity objects that carry only the URL. This local photos
     * list shadows the field of the same name.
     */
    private fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val photos = mutableListOf<PhotoEntity>()
        attachments.forEach {
            photos.add(PhotoEntity(url = it.url))
        }
        // A negative index is clamped, so -1 opens the first photo. The photo list and the current
        // user are passed as JSON strings, with preview mode on.
        go("/common/photoBrowser") {
            this
                .withString("photos", JsonUtil.toJson(photos))
                .withInt("index", if (index < 0) 0 else index)
                .withString("user_entity", JsonUtil.toJson(UserManager.getInstance().getUser()))
                .withBoolean("is_preview", true)
                .withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
