/*
 * Builds the chat sticker panel: a tab strip above a horizontally paged list, where each page is
 * chosen by a message type id. The pages are an animated emoji grid and, when the
 * chat_with_tenor_gif boolean resource is true, a GIF page with category tabs, inline search, a
 * search dialog and a terms consent step. initView creates both adapters once and builds the tab
 * list and page list in the same order, so tab position n is also page n. Taps on stickers go to a
 * view model shared with the parent fragment. Long presses show a description bubble, and any page
 * scroll closes it. The GIF page sends search start, change and close to the current category
 * fragment through searchInterface.
 */
package com.ralrofen.message.fragment

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.github.penfeizhou.animation.loader.Loader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.hideSoftInput
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CustomStickerManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.common.widget.bubbleview.BubbleTextView
import com.ralrofen.common.widget.bubbleview.RelativePos
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.R
import com.ralrofen.message.TenorGifManager
import com.ralrofen.message.dialog.GifSearchDialog
import com.ralrofen.message.entity.StickerIconInfo
import com.ralrofen.message.entity.TabStickerItem
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent

import java.util.Locale

/**
 * Must be hosted inside a parent fragment: the view model below is looked up with
 * requireParentFragment, which throws when there is no parent.
 */
class MessageStickerFragment : BaseFragment() {

    override fun getLayoutResId() = com.ralrofen.common.R.layout.frg_photo_sticker

    private val tabRecycler by bind<RecyclerView>(com.ralrofen.common.R.id.tab_recycler)
    /**
     * Holds one full-width page per message type id in itemAdapter's list.
     */
    private val recycler by bind<RecyclerView>(R.id.recycler)

    //初始化view
    override fun initView(root: View) {

        //emoji描述气泡
        rootEmojiView = UIHelper.inflate(requireContext(), R.layout.simple_emoji_description_bubble)

        // Missing arguments and a missing key both give false.
        chatRoomNeedCustomSticker = arguments?.getBoolean("CHAT_ROOM_NEED_CUSTOM_STICKER") ?: false

        //设置tab，分别存放 emoji，Gif ，sticker
        if (tabRecycler.adapter == null) {
            // Each adapter is only created when its RecyclerView has none yet. A second pass over
            // the same views keeps the existing adapters and lists.
            tabAdapter = TabItemAdapter()
            tabAdapter.setOnItemClickListener { _, _, position ->
                if (MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value == itemAdapter.getItemViewType(position)) {
                    AnalysisHelper.logEvent("message_GIF_emoji_button_click")
                }
                val user = UserManager.getInstance().user
                // The GIF search state is only reset on tab switches after the user has agreed to
                // the GIF terms (agreeTenorPrivacyPolicy equals 1). restGifSearch itself skips the
                // reset when the chosen page is the GIF page.
                if (null != user && 1 == user.agreeTenorPrivacyPolicy) {
                    restGifSearch(position)
                }
                // Moves the highlight, then jumps the page list to the matching page without
                // animation.
                tabAdapter.setSelectIndex(position)
                recycler.scrollToPosition(position)
            }

            // Nine columns, so up to nine tabs fit on one row.
            tabRecycler.layoutManager = GridLayoutManager(requireContext(), 9)
            tabRecycler.adapter = tabAdapter

            // Must run after tabAdapter is assigned above, because it calls setList on it.
            updateTabAdapter()
        }

        if (recycler.adapter == null) {
            itemAdapter = SickerItemAdapter()
            // Horizontal list where each item fills a page. With the snap helper attached, flings
            // settle on exactly one page.
            recycler.layoutManager = object : LinearLayoutManager(recycler.context, RecyclerView.HORIZONTAL, false) {}
            recycler.adapter = itemAdapter
            pagerSnapHelper.attachToRecyclerView(recycler)
            recycler.addItemDecoration(emojiItemDecoration)

            // Both branches build the same page list: the animated emoji page first, then the GIF
            // page when enabled, for example [STICKER_ANIM, TENOR_GIF].
            if (chatRoomNeedCustomSticker) {
                val customStickerON = boolean(com.ralrofen.common.R.bool.chat_with_custom_sticker)
                val data = arrayListOf<Int>(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value)
                if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif)) data.add(MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value)
                itemAdapter.setList(data)
            } else {
                val data = arrayListOf<Int>(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value)
                if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif)) data.add(MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value)
                itemAdapter.setList(data)
            }
        }

        // Any scroll of the page list closes an open description bubble, so the bubble never
        // points at an emoji that has moved. The listener is kept in a field so onDestroyView can
        // remove it.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                bubblePopupWindow?.dismiss()
            }
        }
        recycler.addOnScrollListener(scrollListener!!)
    }

    /**
     * When GIF is enabled and the target page is not the GIF page, the GIF page goes back to its
     * collapsed header, and its search text and dialog text are cleared.
     */
    private fun restGifSearch(position: Int) {
        if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif) &&
            MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value != itemAdapter.getItemViewType(position)
        ) {
            tenorGifPageAdapter?.resetGifLayout()
        }
    }

    /**
     * Both paths end in systemStaticAndAnimation, so the tab list is the same either way.
     */
    private fun updateTabAdapter() {
        if (chatRoomNeedCustomSticker) {
            boolean(com.ralrofen.common.R.bool.chat_with_custom_sticker)
            systemStaticAndAnimation()
        } else {
            systemStaticAndAnimation()
        }
    }

    /**
     * Builds three tabs in order: animated emoji, the sticker icon tab with the done drawable, and
     * GIF when enabled.
     */
    private fun withDataCustomInit() {
        val datas = arrayListOf(
            TabStickerItem(1, -1, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"),
            TabStickerItem(-1, R.drawable.chat_add_custom_sticker_done, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value)
        )
        if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif)) datas.add(TabStickerItem(-1, R.drawable.chat_emoji_gif, MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value))
        tabAdapter.setList(datas)
    }

    /**
     * Same tab order as withDataCustomInit, but the sticker icon tab uses the plain add drawable.
     */
    private fun emptyCustomInit() {
        val datas = arrayListOf(
            TabStickerItem(1, -1, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"),
            TabStickerItem(-1, R.drawable.chat_add_custom_sticker, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value)
        )
        if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif)) datas.add(TabStickerItem(-1, R.drawable.chat_emoji_gif, MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value))
        tabAdapter.setList(datas)
    }

    /**
     * Tab list built by updateTabAdapter: the animated emoji tab, plus the GIF tab when enabled.
     * Its order must match the page list from initView, since tab position n scrolls to page n.
     */
    private fun systemStaticAndAnimation() {
        val tenorGif = arrayListOf(
            TabStickerItem(1, -1, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"),
        )

        if (boolean(com.ralrofen.common.R.bool.chat_with_tenor_gif)) tenorGif.add(TabStickerItem(-1, R.drawable.chat_emoji_gif, MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value))
        tabAdapter.setList(tenorGif)
    }

    /**
     * Scoped to the parent fragment, so sends made here reach the parent's instance of the model.
     */
    private val sendMessageStickerModel: SendMessageStickerModel by viewModels({ requireParentFragment() })
    private lateinit var tabAdapter: TabItemAdapter
    private lateinit var itemAdapter: SickerItemAdapter
    private var chatRoomNeedCustomSticker = false
    /**
     * Refers to at most one bubble. A new long press dismisses the old one before replacing this
     * reference.
     */
    private var bubblePopupWindow: BubblePopupWindow? = null
    /**
     * One snap helper per fragment instance. It is detached in onDestroyView so it does not keep
     * the old RecyclerView.
     */
    private val pagerSnapHelper by lazy { PagerSnapHelper() }
    private val emojiItemDecoration by lazy { GridLayoutDivider.Builder().build() }
    private var scrollListener: RecyclerView.OnScrollListener? = null

    /**
     * The given view is hidden while the GIF search dialog shows and made visible again when the
     * dialog is dismissed. If it is null, nothing is toggled.
     */
    fun setChatBottomView(view: View) {
        chatBottomView = view
    }

    private var chatBottomView: View? = null
    /**
     * Bubble layout inflated once in initView and reused by every long press. Only its text
     * changes.
     */
    private lateinit var rootEmojiView: View
    /**
     * Assigned in SickerItemAdapter's init, so it stays null until initView builds that adapter.
     * Until then keyBoardHide and restGifSearch do nothing.
     */
    private var tenorGifPageAdapter: TenorGifPageAdapter? = null


    /**
     * Only a RESULT_OK result for request code 10002 is handled. It rebinds every page and
     * rebuilds the tab list. Other codes and results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                10002 -> {
                    itemAdapter.notifyDataSetChanged()
                    updateTabAdapter()
                }
            }
        }
    }

    /**
     * Detaches the snap helper and the scroll listener from the RecyclerView being torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pagerSnapHelper.attachToRecyclerView(null)
        scrollListener?.run { recycler.removeOnScrollListener(this) }
    }

    /**
     * Called from outside when the keyboard closes. It does nothing until the GIF page provider
     * exists.
     */
    fun keyBoardHide() {
        tenorGifPageAdapter?.keyBoardHide()
    }

    //tab
    inner class TabItemAdapter : BaseQuickAdapter<TabStickerItem, BaseViewHolder>(R.layout.chat_bottom_emoji_tab_item) {

        /**
         * Position of the highlighted tab, starting at the first tab. It is not checked against
         * the list size.
         */
        private var selectIndex = 0
        override fun convert(holder: BaseViewHolder, item: TabStickerItem) {
            val icon = holder.getView<ImageView>(R.id.icon)
            // The animated emoji tab decodes an APNG from the asset path in assetResource, and
            // every other tab uses the drawable id in resource. In both cases only the tab whose
            // bound position equals selectIndex gets the highlight, and 0 clears the background.
            if (item.type == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                val loader = AssetStreamLoader(context, item.assetResource) as Loader
                icon.setImageDrawable(APNGDrawable(loader))
                icon.setBackgroundResource(if (selectIndex == holder.bindingAdapterPosition) R.drawable.shape_tab_emoji_bg else 0)
            } else {
                icon.setImageResource(item.resource)
                icon.setBackgroundResource(if (selectIndex == holder.bindingAdapterPosition) R.drawable.shape_tab_emoji_bg else 0)
            }
        }

        fun setSelectIndex(selectIndex: Int) {
            this.selectIndex = selectIndex
            // Rebinds every tab, so the old highlight is removed at the same time the new one is
            // drawn.
            notifyDataSetChanged()
        }
    }


    /**
     * Each page is a single Int message type id, and the provider is chosen by that id.
     * [STICKER_ANIM, TENOR_GIF] binds an EmojiPageAdapter page, then the GIF page.
     */
    inner class SickerItemAdapter : BaseProviderMultiAdapter<Int>() {
        init {
            // Kept in a fragment field so keyBoardHide and restGifSearch can reach the GIF page.
            tenorGifPageAdapter = TenorGifPageAdapter(MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF.value)
            addItemProvider(tenorGifPageAdapter!!)
            addItemProvider(EmojiPageAdapter(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value))
            addItemProvider(EmojiPageAdapter(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value))
            addItemProvider(CustomSickerPageAdapter(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value))
        }

        /**
         * The item itself is the view type, so every id put in the list needs a provider
         * registered in init.
         */
        override fun getItemType(data: List<Int>, position: Int): Int = data[position]

    }


    /**
     * gif
     */
    inner class TenorGifPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        /**
         * Created on first access, which happens in the init block below, using the fragment's
         * context.
         */
        private val searchDialog by lazy { GifSearchDialog(this@MessageStickerFragment.requireContext()) }
        /**
         * Category fragment that receives search events. It is set to the first category when
         * categories load and replaced whenever a pager page is selected.
         */
        private var searchInterface: TenorSearchInterface? = null

        /** 对应的fragment集合 */
        private val fragments: ArrayList<BaseFragment> = arrayListOf()

        /** 对应的标题集合 */
        private val pageTitles = arrayListOf<String>()

        //搜索未展开时显示的view
        private var llTensorCap: LinearLayout? = null

        //显示搜索的输入框view
        private var llSearchGifs: LinearLayout? = null
        /**
         * Points at the same EditText as etTenorSearch in convert, so resetGifLayout can empty it.
         */
        private var tvTensorSearch: TextView? = null

        override val itemViewType: Int
            get() = type

        override val layoutId: Int
            get() = R.layout.chat_bottom_tenor_item

        /**
         * 隐藏键盘调用
         */
        fun keyBoardHide() {
            // Closes the dialog if it is open. Then, unless the current category reports
            // searchModel as true, it collapses the search row and ends the search. A null
            // searchInterface counts as not searching.
            if (searchDialog.isShowing) searchDialog.onBackPressed()
            if (searchInterface?.searchModel != true) {
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
        }

        /**
         * 切换搜索GIF界面显示
         */
        private fun setSearchGifLayoutState(vis: Boolean) {
            // The search row and the category header are always set to opposite visibility.
            llSearchGifs?.visible(vis)
            llTensorCap?.visible(!vis)
        }

        /**
         * 恢复GIF界面
         */
        fun resetGifLayout() {
            // Unlike setSearchGifLayoutState, this also empties the input and the dialog text, so
            // the next visit starts with no query.
            llSearchGifs?.visible(false)
            llTensorCap?.visible(true)
            tvTensorSearch?.text = ""
            searchInterface?.onSearchClose()
            searchDialog.clearText()
        }

        init {
            // The dialog takes the place of the chat bottom view: showing it hides that view, and
            // dismissing it restores the view. Cancelling the dialog also collapses the inline
            // search.
            searchDialog.setOnDismissListener {
                chatBottomView?.visible()
            }

            searchDialog.setOnCancelListener {
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
            searchDialog.setOnShowListener {
                chatBottomView?.gone()
            }
        }


        override fun convert(helper: BaseViewHolder, item: Int) {
            // Set on every bind. It turns off the dialog's default cancel on back press and
            // outside touch.
            searchDialog.setCancelable(false)

            // Views are read again on each bind, and the fields keep the most recently bound
            // holder's views.
            llTensorCap = helper.getView(R.id.ll_tensor_cap)
            llSearchGifs = helper.getView(R.id.llSearchGifs)
            val etTenorSearch = helper.getView<EditText>(R.id.et_tenor_search_gifs)
            tvTensorSearch = etTenorSearch
            val llTenorPrivacy = helper.getView<NestedScrollView>(R.id.llTenorPrivacy)
            val ivCancelSearch = helper.getView<TextView>(R.id.iv_cancel_search)
            val ivTenorSearchClean = helper.getView<ImageView>(R.id.iv_tenor_search_clean)
            val llTensorCategories = helper.getView<LinearLayout>(R.id.llTensorCategories)
            val vpContent = helper.getView<ViewPager2>(R.id.vp_content)
            val imgTenorEntrance = helper.getView<ImageView>(R.id.imgTenorEntrance)
            val indicatorView = helper.getView<TenorCategoriesRecyclerIndicatorView>(R.id.ivTenorIndicator)
            ivCancelSearch.keepOriginTextSize(14f)
            vpContent.run {
                isUserInputEnabled = true
                requestDisallowInterceptTouchEvent(true)
            }
            //初始化Gif分类VP
            initViewPager(vpContent, indicatorView)

            //初始化Gif搜索组件搜索回调
            initTenorGifSearchCallBack(tvTensorSearch)
            // Sends the current input text to the selected category and then closes the search, so
            // each bind leaves the category in its closed state.
            searchInterface?.onSearchChange(etTenorSearch.text.toString())
            searchInterface?.onSearchClose()
            etTenorSearch.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                // The search key with empty or whitespace-only input is consumed and does nothing.
                // With text, it runs the search and hides the keyboard, then returns false so the
                // default editor action still runs.
                setOnEditorActionListener { v, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val inputKey = v.text.toString().trim()
                        if (inputKey.isEmpty()){
                            return@setOnEditorActionListener true
                        }
                        searchInterface?.onSearchChange(inputKey)
                        etTenorSearch.hideSoftInput()
                    }
                    false
                }
                // The clear button is visible only while the field has text.
                doAfterTextChanged { text ->
                    ivTenorSearchClean.visible(!text.isNullOrEmpty())
                }
            }

            // The entrance icon tells the current category a search started and opens the inline
            // search row.
            imgTenorEntrance.click {
                searchInterface?.onSearchStart()
                setSearchGifLayoutState(true)
            }

            // Cancel clears the text, hides the keyboard, collapses the row and ends the search,
            // in that order.
            ivCancelSearch.click {
                etTenorSearch.text.clear()
                etTenorSearch.hideSoftInput()
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }

            // Only empties the field. The search row stays open.
            ivTenorSearchClean.click {
                etTenorSearch.text.clear()
            }

            tvTensorSearch?.doAfterTextChanged { text ->
                ivTenorSearchClean.visible(!text.isNullOrEmpty())
            }

            // Moves searchInterface to the newly selected category. A position past the end of
            // fragments is ignored, and the cast requires every entry to implement
            // TenorSearchInterface.
            vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    fragments.getOrNull(position)?.let {
                        searchInterface = it as TenorSearchInterface
                    }
                }
            })
            // Every bind starts with the search row collapsed.
            llSearchGifs?.gone()

            //判断是否已经同意了《Gif GiF条款》
            val user = UserManager.getInstance().user
            // Categories are only shown once the user has agreed to the GIF terms. Otherwise the
            // terms panel and its agree action are shown in their place.
            if (null != user && 1 == user.agreeTenorPrivacyPolicy) {
                llTenorPrivacy.visible(false)
                llTensorCategories.visible(true)
            } else {
                llTenorPrivacy.visible(true)
                llTensorCategories.visible(false)
                //第一次使用Gif或者没有同意过条款，展示条款同意的TextView
                tvTenorPrivacyInit(helper)
                //TextView 设置同意的点击事件
                tvTenorPrivacyAgreeInit(helper, llTenorPrivacy, llTensorCategories)
            }

        }

        /**
         * A keyword from the dialog fills the input and goes to the current category. Dialog close
         * becomes a search close, and dialog clear empties the input.
         */
        private fun initTenorGifSearchCallBack(tvTensorSearch: TextView?) {
            searchDialog.setSearchInterface { keyword ->
                tvTensorSearch?.text = keyword
                searchInterface?.onSearchChange(keyword)
            }

            searchDialog.setCloseSearchCallback {
                searchInterface?.onSearchClose()
            }
            searchDialog.setClearSearchCallback {
                tvTensorSearch?.text = null
            }
        }

        /**
         * Rebuilds the category lists first, so titles and fragments line up by index when they
         * are bound to the pager.
         */
        private fun initViewPager(vpContent: ViewPager2, indicatorView: TenorCategoriesRecyclerIndicatorView) {
            //加载 fragments 以及 pageTitles
            initFragmentsAndTitles()

            indicatorView.apply {
                // Fades the indicator's left and right edges over 50 px.
                setFadingEdgeLength(50)
                isHorizontalFadingEdgeEnabled = true
            }

            // Titles and fragments go in matching order, and the pages are hosted with this
            // fragment's childFragmentManager.
            vpContent.bindTitle2Indicator(indicatorView, pageTitles, fragments, childFragmentManager, lifecycle, com.ralrofen.libs.R.color.text_theme, com.ralrofen.common.R.color.color_999999, R.layout.custom_tenor_catefories_title, 15, 0, 0, 0, 0, 0, false)

            if (TenorGifManager.getInstance().tenorCategoriesEntity != null) {
                // Once categories are loaded, one page on each side of the current one is kept
                // alive.
                vpContent.offscreenPageLimit = 1
            }
        }

        /**
         * 加载 fragments 以及 pageTitles
         */
        private fun initFragmentsAndTitles() {
            // Both lists are cleared first so repeated binds do not append duplicates. If no
            // categories are loaded, they stay empty and searchInterface keeps its previous value.
            fragments.clear()
            pageTitles.clear()
            TenorGifManager.getInstance().tenorCategoriesEntity?.let { tenorCategories ->
                tenorCategories.tags?.let {
                    // Each tag adds a title with its first letter upper-cased and a fragment whose
                    // argument keeps the unchanged term. For example, "cat" gives the title "Cat"
                    // and the argument "cat". A term already starting with an upper-case letter or
                    // a non-letter keeps its first character as is.
                    it.forEach { tag ->
                        pageTitles.add(tag.searchterm.replaceFirstChar { first ->
                            if (first.isLowerCase()) first.titlecase(Locale.getDefault()) else first.toString()
                        })
                        fragments.add(ChatTenorFragment().apply { arguments = bundleOf("CHAT_TENSOR_CATEGORIES" to tag.searchterm) })
                    }
                }
                if (fragments.isNotEmpty()) {
                    // The first category receives search events until a page selection replaces
                    // it.
                    searchInterface = fragments[0] as TenorSearchInterface
                }
            }
        }

        private fun tvTenorPrivacyAgreeInit(helper: BaseViewHolder, llTenorPrivacy: NestedScrollView, llTensorCategories: LinearLayout) {
            helper.getView<View>(R.id.tvTenorPrivacyAgree).click {
                val options = mutableMapOf<String, String>()
                // The consent is sent as the form field user[agreeTenorPrivacyPolicy] with value
                // "1".
                options["user[agreeTenorPrivacyPolicy]"] = "1"
                // On success, the returned user replaces the cached one, so later
                // agreeTenorPrivacyPolicy checks pass. An update event is then posted, and the
                // categories replace the terms panel. The other two callbacks are empty, so a
                // failed request leaves the terms panel showing.
                ApiService.api.updateProfile(options).compose(RxUtil.ioMain()).compose(this@MessageStickerFragment.withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this@MessageStickerFragment,
                            { user: UserEntity ->
                                UserManager.getInstance().user = user
                                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                                llTenorPrivacy.visible(false)
                                llTensorCategories.visible(true)
                            },
                            { },
                            { },
                        )
                    )
            }
        }

        /**
         * Runs buildSpannableString on the terms TextView with an empty builder block.
         */
        private fun tvTenorPrivacyInit(helper: BaseViewHolder) {
            helper.getView<TextView>(R.id.tvTenorPrivacy).apply {
                this.buildSpannableString { }
            }
        }
    }


    /**
     * Page for the built-in sticker grids. The bound type id decides the column count, dividers,
     * padding and data.
     */
    inner class EmojiPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        override val itemViewType: Int
            get() = type
        override val layoutId: Int
            get() = R.layout.chat_bottom_emoji_item
        override fun convert(helper: BaseViewHolder, item: Int) {
            val recycler = helper.getView<RecyclerView>(R.id.item_recycler)
            if (recycler.adapter == null) {
                // The adapter's type comes from the first item bound to this inner recycler. Later
                // binds only replace its list.
                recycler.adapter = ItemEmojiItemAdapter(item)
            }

            if (item == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value) {
                // Icon stickers use 5 columns, 17 dp gaps between rows, 12 dp gaps between columns
                // and a divider under the last row.
                recycler.layoutManager = GridLayoutManager(context, 5)
                (recycler.adapter!! as ItemEmojiItemAdapter).setList(ChatStickerHelper.getStickerIconList())
                recycler.setPadding(dp2Px(8), 0, dp2Px(6), 0)
                // 重新绑定时不重复添加分割线
                if (recycler.itemDecorationCount == 0) {
                    recycler.addItemDecoration(
                        GridLayoutDivider.Builder()
                            .setDividerThickness(dp2Px(17))
                            .setSideDividerThickness(dp2Px(12))
                            .drawLREdgesDivider(false)
                            .drawTopEdgeDivider(false)
                            .drawBottomEdgeDivider(true)
                            .build()
                    )
                }

            } else if (item == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                // Animated emoji use 6 columns, no row gap, 15 dp column gaps and dividers above
                // and below. The divider is added only when none exists, so rebinding does not
                // stack them.
                recycler.layoutManager = GridLayoutManager(context, 6)
                if (recycler.itemDecorationCount == 0) {
                    recycler.addItemDecoration(
                        GridLayoutDivider.Builder()
                            .setDividerThickness(dp2Px(0))
                            .setSideDividerThickness(dp2Px(15))
                            .drawLREdgesDivider(false)
                            .drawTopEdgeDivider(true)
                            .drawBottomEdgeDivider(true)
                            .build()
                    )
                }
                (recycler.adapter!! as ItemEmojiItemAdapter).setList(ChatStickerHelper.getStickerApngList())
                recycler.setPadding(dp2Px(12), dp2Px(4), 0, 0)
            } else {
                // Any other type id gets an empty grid.
                recycler.setPadding(dp2Px(12), 0, 0, 0)
                (recycler.adapter!! as ItemEmojiItemAdapter).setList(null)
            }
        }
    }


    /**
     * Page for the user's saved custom stickers, with an empty notice shown when there are none.
     */
    inner class CustomSickerPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        override val itemViewType: Int
            get() = type
        override val layoutId: Int
            get() = R.layout.chat_bottom_custom_sticker_item
        override fun convert(helper: BaseViewHolder, item: Int) {
            val tvEmptyNotice = helper.getView<TextView>(R.id.tvEmptyNotice)
            val recycler = helper.getView<RecyclerView>(R.id.item_recycler)

            if (recycler.adapter == null) {
                recycler.adapter = ItemCustomStickerAdapter()
            }

            // The count includes the leading add cell, so a count of 1 means no saved stickers and
            // the notice shows.
            if (recycler.adapter!!.itemCount > 1) {
                tvEmptyNotice.gone()
            } else {
                tvEmptyNotice.visible(true)
            }

            recycler.layoutManager = GridLayoutManager(recycler.context, 5)
            recycler.setPadding(dp2Px(12), 0, dp2Px(10), 0)
        }
    }

    inner class ItemCustomStickerAdapter : RecyclerView.Adapter<ItemCustomStickerAdapter.StickerViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            // Inflated with a null parent, so layout params from the XML root are not applied.
            val stickerLayout = LayoutInflater.from(this@MessageStickerFragment.context).inflate(R.layout.chat_bottom_custom_emoji_item_item, null)
            return StickerViewHolder(stickerLayout)
        }

        override fun getItemCount(): Int {
            // One extra cell for the add button at position 0. For example, 3 saved stickers give
            // 4 cells.
            return CustomStickerManager.getInstance().customStickerList.size + 1
        }

        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            if (position == 0) {
                holder.bindAdd()
            } else {
                // Positions are shifted by one to skip the add cell, so position 1 shows sticker
                // 0.
                holder.bindSticker(CustomStickerManager.getInstance().customStickerList[position - 1] as PhotoEntity)
            }
        }

        inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each holder shows either the photo or the add frame, never both, and the bind
             * methods switch between them.
             */
            var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo)
            var add: FrameLayout = itemView.findViewById(R.id.fl_add)

            fun bindSticker(photoEntity: PhotoEntity) {
                add.gone()
                ivPhoto.visible()
                ivPhoto.load(photoEntity.url)
                ivPhoto.click {
                    // Tapping a saved sticker sends it through the parent-scoped model.
                    sendMessageStickerModel.sendCustomSticker(photoEntity)
                }
            }

            fun bindAdd() {
                add.visible()
                ivPhoto.gone()
                add.click {
                    // The add cell hands the add action to the parent-scoped model.
                    sendMessageStickerModel.addCustomSticker()
                }
            }
        }
    }

    /**
     * Cell adapter shared by the icon and animated pages. Its type decides which of the two
     * ImageViews is used.
     */
    inner class ItemEmojiItemAdapter(val type: Int) : BaseQuickAdapter<StickerIconInfo, BaseViewHolder>(R.layout.chat_bottom_emoji_item_item) {
        override fun convert(holder: BaseViewHolder, item: StickerIconInfo) {
            val icon = holder.getView<ImageView>(R.id.icon)
            val icon2 = holder.getView<ImageView>(R.id.icon2)
            if (type == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                // Animated cells decode an APNG from the asset path into icon. Other cells show
                // the drawable id in icon2.
                val loader = AssetStreamLoader(context, item.assetResource)
                icon.setImageDrawable(APNGDrawable(loader))
                icon.visible()
                icon2.gone()
            } else {
                icon.gone()
                icon2.visible()
                icon2.setImageResource(item.resource)
            }
            // A tap sends the sticker along with this page's type id.
            holder.itemView.click { sendMessageStickerModel.sendSticker(type, item) }

            holder.itemView.setOnLongClickListener { view ->
                if (bubblePopupWindow?.isShowing == true) {
                    bubblePopupWindow?.dismiss()
                }
                val popupText = rootEmojiView.findViewById<BubbleTextView>(R.id.popup_emoji_bubble)
                // The shared bubble view gets this item's description as its text.
                popupText?.text = item.description

                bubblePopupWindow = BubblePopupWindow(rootEmojiView, popupText as BubbleStyle?)
                // Points the arrow at the pressed cell, and the bubble closes on its own after
                // 5000 ms.
                bubblePopupWindow?.showArrowTo(view, RelativePos(0, 1), 0, 0)
                bubblePopupWindow?.setCancelOnLater(5000)
                // After 100 ms, the pressed cell grows to 1.2 times its size and is raised to
                // translationZ 20. Dismissing the bubble sets the scale back to 1.0.
                LifecycleHandler(this@MessageStickerFragment).postDelayed({
                    view.scaleX = 1.2f
                    view.scaleY = 1.2f
                    view.translationZ = 20f
                }, 100)

                bubblePopupWindow?.setOnDismissListener {
                    view.scaleX = 1.0f
                    view.scaleY = 1.0f
                }
                // The same event name is logged for every sticker type.
                if (type == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
                    AnalysisHelper.logEvent("CHAT_EMOJI_LONG_CLICK")
                } else {
                    AnalysisHelper.logEvent("CHAT_EMOJI_LONG_CLICK")
                }

                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }

}
