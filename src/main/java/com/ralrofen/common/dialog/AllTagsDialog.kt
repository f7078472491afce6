/*
 * Shows a bottom sheet of tags and toggles a tag's selection on each tap, within two limits: at
 * most MAX_SELECT_SIZE selected tags and a total character budget of contentMaxLength. Taps change
 * the caller's selectList directly, and itemClickCallback reports each addition or removal.
 * allContentLength keeps the running total between taps, and each tag counts as its text plus one
 * separator character.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class AllTagsDialog(
    context: Context,
    private var allContentLength: Int,
    private val contentMaxLength: Int,
    private val dataList: List<TagEntity>,
    private val selectList: MutableList<TagEntity>,
    private var itemClickCallback: (item: TagEntity, isCancel: Boolean) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    companion object {
        /**
         * A tap that would add a third tag shows the reminder dialog instead.
         */
        const val MAX_SELECT_SIZE = 2
    }

    private val totalTagMaxTimes = 20

    private val maxTagDialog by lazy {
        MaxTagReminderDialog(context, string(R.string.max_reached),
            string(R.string.max_tag_reached_detail)
        )
    }

    private val tvCancel by bind<TextView>(R.id.tv_cancel)
    private val rvTags by bind<RecyclerView>(R.id.rv_all_tags)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_all_tags)
        with(rvTags) {
            layoutManager = LinearLayoutManager(context)
            adapter = TagsAdapter().apply {
                setList(dataList)
            }
        }
        tvCancel.click {
            dismiss()
        }
    }

    private fun showMaxTagTipDialog() {
        MaxTagReminderDialog(context, string(R.string.max_reached),
            string(R.string.max_tag_reached_detail)
        ).show()
    }

    inner class TagsAdapter() :
        BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_all_tags) {

        override fun convert(holder: BaseViewHolder, item: TagEntity) {
            val ivSelect = holder.getView<ImageView>(R.id.iv_item_tag_select)
            val tvContent = holder.getView<TextView>(R.id.tv_item_tag_content)
            tvContent.text = item.descr
            // Selection is matched by id, so a different instance with the same id counts as
            // selected.
            val isSelect = selectList.firstOrNull { it.id == item.id } != null
            ivSelect.visible(isSelect)
            holder.itemView.click {
                // isSelect was captured when the row was bound; notifyDataSetChanged below rebinds
                // every row so the next tap sees current state.
                if (isSelect) {
                    selectList.removeAll { it.id == item.id }
                    allContentLength -= item.descr.length + 1
                    itemClickCallback(item, true)
                } else {
                    allContentLength += item.descr.length + 1
                    // Example: budget 20, current total 15, tag "travel" adds 7 to make 22, so the
                    // addition is undone and the tap is ignored without any message.
                    if (allContentLength > contentMaxLength) {
                        allContentLength -= item.descr.length + 1
                        return@click
                    }

                    // The length check runs first, so a tag that is too long is rejected without
                    // the reminder dialog even when the count limit is also reached.
                    if (selectList.size >= MAX_SELECT_SIZE) {
                        // the tag is not added, so its length is not counted
                        allContentLength -= item.descr.length + 1
                        showMaxTagTipDialog()
                    } else {
                        selectList.add(item)
                        itemClickCallback(item, false)
                    }
                }
                // Rebinding redraws the checkmarks and replaces each row's click handler with
                // fresh selection state.
                notifyDataSetChanged()
            }
        }
    }

}
