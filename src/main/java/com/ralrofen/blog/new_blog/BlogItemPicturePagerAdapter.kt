/*
 * Shows a list of picked photo URLs, with a leading "add" tile while fewer than
 * UPLOAD_PHOTO_MAX_COUNT photos exist. View type 0 is the add tile and type 1 a photo, and both
 * the item count and the type come from the same size check against the limit. The add tile asks
 * for photo permission before opening the gallery; clicks and confirmed deletes are passed to the
 * callbacks, and the adapter never changes data itself.
 */
package com.ralrofen.blog.new_blog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper

class BlogItemPicturePagerAdapter(
    private val activity: Activity,
    private val data: List<String>,
    private val onDelete: (String) -> Unit,
    private val onClick: (Int, String) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        /**
         * With a limit of 1, the add tile appears only while data is empty; one photo hides it.
         */
        const val UPLOAD_PHOTO_MAX_COUNT = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = if (viewType == 0) {
            UIHelper.inflate(activity, R.layout.item_blog_album_add)
        } else
            UIHelper.inflate(activity, R.layout.item_add_blog_photo)
        return BaseViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Example: empty data gives count 1 with position 0 as type 0; one photo gives count 1
            // with position 0 as type 1.
            data.size >= UPLOAD_PHOTO_MAX_COUNT -> 1
            else -> if (position == 0) 0 else 1
        }
    }

    override fun getItemCount(): Int {
        return if (data.size >= UPLOAD_PHOTO_MAX_COUNT)
            data.size
        else
            data.size + 1
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            holder.itemView.click {
                jumpAddPhoto()
            }
            return
        }
        // While the "add" slot is shown at position 0, photo positions are shifted by one
        val pics = if (data.size >= UPLOAD_PHOTO_MAX_COUNT)
            0
        else
            1
        val item: String = data[position - pics]
        holder.itemView.click {
            // Passes the index into data, not the adapter position.
            onClick(position - pics, item)
        }
        holder.getView<ImageView>(R.id.iv_pic).load(
            item,
            "option_normal"
        )
        holder.getView<View>(R.id.ivDeleteVideo).click {
            deletePhotoDialog(item)
        }
    }


    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(activity) {
            // Opens the gallery for a result under request code 10001, capping selection at the
            // same limit the adapter uses.
            go(
                "/common/gallery",
                activity,
                10001
            ) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", UPLOAD_PHOTO_MAX_COUNT)
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }
    }

    private fun deletePhotoDialog(photo: String) {
        // onDelete runs only from the right (confirm) button; removing the photo and refreshing
        // are left to the caller.
        CustomAlertDialog(
            activity,
            content = string(com.ralrofen.common.R.string.post_delete_photo_tips),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightAction = {
                onDelete(photo)
            }
        ).show()
    }
}
