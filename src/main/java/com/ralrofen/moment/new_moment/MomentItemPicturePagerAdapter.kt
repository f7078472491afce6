/*
 * Shows the selected assets as a list of cells, with a leading "add" cell until
 * UPLOAD_PHOTO_MAX_COUNT assets are held. Tapping the add cell requests photo permission and then
 * opens the gallery with the current selection. Tapping an asset cell reports its index in data to
 * onClick. Its delete icon asks for confirmation before calling onDelete. The adapter only reads
 * data, so the caller must change the list and notify the adapter.
 */
package com.ralrofen.moment.new_moment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class MomentItemPicturePagerAdapter(
    private val activity: Activity,
    private val data: List<AssetEntity>,
    private val onDelete: (AssetEntity) -> Unit, private val onClick: (Int, AssetEntity) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Also caps how many assets the gallery may select.
     */
    companion object {
        const val UPLOAD_PHOTO_MAX_COUNT = 9
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder {
        return BaseViewHolder(
            if (viewType == 0) {
                UIHelper.inflate(activity, R.layout.item_moment_album_add)
            } else {
                UIHelper.inflate(activity, R.layout.item_add_moment_photo)
            }
        )
    }

    /**
     * Type 0 is the add cell, which exists only at position 0 below the limit. For example, with 3
     * assets position 0 is type 0 and positions 1 to 3 are type 1; with 9 assets every position is
     * type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            data.size >= UPLOAD_PHOTO_MAX_COUNT -> 1
            position == 0 -> 0
            else -> 1
        }
    }

    /**
     * One extra slot is counted for the add cell below the limit, so 3 assets give 4 cells and 9
     * assets give 9.
     */
    override fun getItemCount(): Int {
        return if (data.size >= UPLOAD_PHOTO_MAX_COUNT) {
            data.size
        } else {
            data.size + 1
        }
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder,
        position: Int
    ) {
        if (holder.itemViewType == 0) {
            holder.itemView.click {
                jumpAddPhoto()
            }
        } else {
            // The "add" cell occupies position 0 until the limit is reached
            val startPosition = if (data.size >= UPLOAD_PHOTO_MAX_COUNT) 0 else 1
            // For example, with 3 assets position 2 maps to data[1].
            val item = data[position-startPosition]
            holder.itemView.click {
                onClick(position-startPosition, item)
            }

            holder.getView<ImageView>(R.id.iv_pic).load(item.path, "option_normal")
            holder.getView<View>(R.id.ivDeleteVideo).click {
                // An asset whose type is 1 gets the photo wording in the dialog; any other type
                // gets the video wording.
                deletePhotoDialog(item.type == 1, item)
            }
        }
    }


    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(activity) {
            go("/common/gallery", activity, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", UPLOAD_PHOTO_MAX_COUNT)
                // The current assets are passed as the preselected ones, so the gallery starts
                // from the existing selection.
                withParcelableArrayList("selected_assets", data as ArrayList<out AssetEntity>)
                withIntegerArrayList(
                    "select_type",
                    if (boolean__4(com.ralrofen.common.R.bool.moment_need_video_tab)) arrayListOf(1, 2) else arrayListOf(1)
                )
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }
    private fun deletePhotoDialog(isPhoto: Boolean, item: AssetEntity) {
        val tips: String =
            if (isPhoto) string(com.ralrofen.common.R.string.post_delete_photo_tips) else string(com.ralrofen.common.R.string.post_delete_video_tips)
        val sure = string(com.ralrofen.common.R.string.label_ok)
        val no = string(com.ralrofen.common.R.string.label_cancel)
        // Only the right button acts; cancelling leaves data unchanged.
        CustomAlertDialog(
            activity,
            content = tips,
            leftText = no,
            rightText = sure,
            rightAction = {
                onDelete(item)
            }
        ).show()
    }
}
