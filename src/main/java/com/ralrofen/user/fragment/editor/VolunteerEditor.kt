/*
 * Shows the user's volunteer work story in the profile editor, but only when the
 * need_volunteer_work boolean resource is set. attach() inflates the section's stub and fills an
 * expandable text and a three-column photo grid from userInfo.storyOfCharity. update() reloads the
 * same two fields from userInfo after the base refresh. oldPhotoList and oldContent are the state
 * shared between these methods and goVolunteerWork(), which hands both to the edit screen. Tapping
 * a grid photo opens a photo browser at that position.
 */
package com.ralrofen.user.fragment.editor

import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter

class VolunteerEditor(root: Fragment) : BaseEditor(root) {
    private val viewStub by bind<ViewStub>(R.id.layout_volunteer_work)
    private val clMyVolunteerWork by bind<ConstraintLayout>(R.id.clMyVolunteerWork)
    private val volunteerContent by bind<ExpandableTextView>(R.id.volunteer_content)
    private val volunteerPhotos by bind<RecyclerView>(R.id.volunteer_photos)

    /**
     * Kept as one instance, cleared and refilled rather than replaced, so the adapter and the next
     * navigation both see the latest attachments.
     */
    private val oldPhotoList = arrayListOf<AssetEntity>()
    private var oldContent = ""
    /**
     * Stays null when attach() finds no story, so the grid refresh in update() is skipped.
     */
    private var photosAdapter: GalleryAdapter? = null

    override fun attach() {
        // The volunteer work section is only shown when enabled by the boolean resource
        if (boolean(com.ralrofen.common.R.bool.need_volunteer_work)) {
            // A ViewStub can be inflated only once, so attach() must not run twice for this
            // editor.
            viewStub.inflate()
            clMyVolunteerWork.click {
                goVolunteerWork()
            }
            // With no story, the text and grid are left empty and no adapter is created.
            userInfo.storyOfCharity?.let {
                if (it.attachments.isNotEmpty()) {
                    volunteerPhotos.visible()
                }
                volunteerPhotos.visible()
                oldContent = it.content
                volunteerContent.setOriginalText(oldContent.replaceBlankLeaveOne("\n"))
                photosAdapter = GalleryAdapter(6, false).apply {
                    // Each attachment id is widened to Long for AssetEntity, paired with its url.
                    it.attachments.forEach { image ->
                        oldPhotoList.add(AssetEntity(image.id.toLong(), image.url))
                    }
                    setList(oldPhotoList)
                    setItemClick { }
                    // The click reads the attachments from userInfo at click time, not
                    // oldPhotoList, and the position indexes into that list.
                    setOnItemClickListener { _, _, position ->
                        previewPhoto(position, userInfo, userInfo.storyOfCharity?.attachments.orEmpty())
                    }
                }
                volunteerPhotos.apply {
                    adapter = photosAdapter
                    // Three columns, so for example five photos fill a row of three and a row of
                    // two.
                    layoutManager = GridLayoutManager(context, 3)
                    // 10dp gaps between items in both directions.
                    addGridItemDecoration(
                        10.dp2Px(),
                        10.dp2Px(),
                        horizontalGravityEnd = false,
                        applySpec = true
                    )
                }
            }
        }
    }

    override fun update() {
        super.update()
        // If storyOfCharity is null, the list ends empty and oldContent becomes "".
        oldPhotoList.clear()
        userInfo.storyOfCharity?.attachments?.forEach { image ->
            oldPhotoList.add(AssetEntity(image.id.toLong(), image.url))
        }
        photosAdapter?.setList(oldPhotoList)
        oldContent = userInfo.storyOfCharity?.content.orEmpty()
        // Uses the same resource check as attach(), so the text view is only set when the section
        // was enabled.
        if (boolean(com.ralrofen.common.R.bool.need_volunteer_work)) {
            volunteerContent.setOriginalText(oldContent)
        }
    }

    private fun goVolunteerWork() {
        // The extra keys must match what the edit screen reads.
        go("/user/editMyVolunteerWork") {
            withParcelableArrayList("VOLUNTEER_PHOTO_LIST", oldPhotoList)
            withString("VOLUNTEER_CONTENT", oldContent)
        }
        AnalysisHelper.logEvent("Edit_Profile_Charity_Click")
    }

    private fun previewPhoto(index: Int, userInfo: UserEntity, photos: List<AttachmentEntity>) {
        val photoList = arrayListOf<PhotoEntity>()
        photos.forEach {
            photoList.add(
                PhotoEntity(
                    url = it.url,
                    id = it.id
                )
            )
        }

        // The photos and the user are sent as JSON strings.
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photoList))
            // A negative position, such as -1 from RecyclerView.NO_POSITION, is clamped to 0.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userInfo))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
