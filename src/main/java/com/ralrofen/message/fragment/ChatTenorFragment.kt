/*
 * Shows one GIF category of the sticker panel as a three-column grid, and shows search results
 * instead while the panel searches. Category GIFs and search results come from the same
 * searchTenorGif call, with the category name as the keyword, and each answer replaces the whole
 * list. The search callbacks set searchModel, so closing a search reloads the category only if a
 * search ran. A tapped GIF goes to the sticker model shared with the chat fragment two levels up.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.entity.TenorEntity
import com.ralrofen.message.viewmodel.SendMessageStickerModel

/**
 * One GIF category of the sticker panel (argument CHAT_TENSOR_CATEGORIES): its GIFs, or those of a
 * search while searching. A tapped GIF is sent through the chat's [SendMessageStickerModel].
 */
class ChatTenorFragment : BaseFragment(), TenorSearchInterface {

    private val rvGifs by bind<RecyclerView>(R.id.rv_tenor_gifs)
    /**
     * Scoped to the grandparent fragment, so the chat screen sends the sticker;
     * requireParentFragment throws if this fragment is not nested two deep.
     */
    private val sendMessageStickerModel: SendMessageStickerModel by viewModels({ requireParentFragment().requireParentFragment() })
    private val gifAdapter = object : BaseQuickAdapter<TenorEntity.Gif, BaseViewHolder>(R.layout.item_chat_tenor_gif) {
        override fun convert(holder: BaseViewHolder, item: TenorEntity.Gif) {
            holder.getView<ImageView>(R.id.iv_tenor_gif).load(item.url)
            // The listener is set again on each bind, so a recycled row sends the GIF it now
            // shows.
            holder.itemView.click { sendMessageStickerModel.sendCustomSticker(PhotoEntity(id = item.id, url = item.url)) }
        }
    }
    private val category get() = arguments?.getString("CHAT_TENSOR_CATEGORIES").orEmpty()

    override var searchModel = false

    override fun getLayoutResId() = R.layout.frg_chat_tenor

    override fun initView(root: View) {
        rvGifs.layoutManager = GridLayoutManager(requireContext(), 3)
        rvGifs.adapter = gifAdapter
        load(category)
    }

    private fun load(keyword: String) {
        ApiService.api.searchTenorGif(keyword).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<TenorEntity>(this, success = { gifAdapter.setList(it.results) }))
    }

    override fun onSearchStart() {
        searchModel = true
    }

    override fun onSearchChange(keyword: String) {
        // An empty keyword keeps the current list.
        if (keyword.isEmpty() || view == null) return
        searchModel = true
        load(keyword)
    }

    override fun onSearchClose() {
        // Without a search the category list is still shown, so it needs no reload.
        if (!searchModel) return
        searchModel = false
        if (view != null) load(category)
    }
}
