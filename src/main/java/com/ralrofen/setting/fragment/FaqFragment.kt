/*
 * Shows the settings help screen: a searchable list of FAQ questions that expand to show their
 * answers, plus a sliding live-support tab. httpRequest fetches the entries, rewrites each answer
 * and wraps it in a QuestionNode whose single AnswerNode child holds the answer text. dataList
 * keeps the full fetched set, and the search watcher copies matching nodes into FaqAdapter.
 * FaqAdapter sends each node to QuestionProvider or AnswerProvider by item type. The adapter's
 * empty view is swapped between loading, error and search-empty views as the request and the
 * search change state.
 */
package com.ralrofen.setting.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.FaqEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R

class FaqFragment : BaseSettingFragment() {
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val tvFeedback: View by bind(R.id.tvFeedback)
    private val lnlSearch: View by bind(R.id.lnlSearch)
    private val etSearch: EditText by bind(R.id.etSearch)
    private val ivClose: ImageView by bind(R.id.ivClose)
    private val liveSupportGroup: View by bind(R.id.gpLiveSupport)
    private val tvLiveSupport: TextView by bind(R.id.tvLiveSupport)
    /**
     * Full list from the last successful request. Search filters from here, so the adapter's data
     * may be only a subset of it.
     */
    private val dataList: MutableList<QuestionNode> = mutableListOf()

    private lateinit var adapter: FaqAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var searchEmptyView: View
    /**
     * True while the live-support group is shifted right by the label width plus 10dp, false while
     * it sits at translationX 0. It starts true to match the offset applied in initLiveSupport.
     */
    private var floatLiveSupportVis = true

    override fun clickBarDone() {

    }

    override fun getTitle() = string(com.ralrofen.common.R.string.setting_title_help)
    override fun getDone(): String {
        return ""
    }

    override fun getLayoutResId(): Int {
        return R.layout.frg_setting_faq
    }

    /**
     * The loading view is the empty view until httpRequest replaces it with the list or the error
     * view. The error and empty views capture adapter lazily in their click handlers, so creating
     * them before adapter is assigned works.
     */
    override fun initView(root: View) {
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        searchEmptyView = createSearchEmptyView()
        layoutManager = LinearLayoutManager(requireContext())
        rvList.layoutManager = layoutManager
        adapter = FaqAdapter()
        adapter.setEmptyView(loadingView)
        rvList.adapter = adapter

        tvFeedback.click {
            go("/setting/feedback")
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Matching ignores case and checks both question and answer, so "pay" matches
            // "Payment?". An empty query matches every entry, so clearing the field restores the
            // full list. The search bar is only made visible after a successful load, so dataList
            // is filled by the time this runs.
            override fun afterTextChanged(s: Editable?) {
                val fliterStr = s.toString().trim()
                ivClose.visible(!TextUtils.isEmpty(fliterStr))

                val targetList = mutableListOf<QuestionNode>()
                dataList.forEach {
                    if (it.faqEntity.question.contains(fliterStr, true)
                        || it.faqEntity.answer.contains(fliterStr, true)
                    ) {
                        targetList.add(it)
                    }
                }
                // The old empty view is removed before the filtered rows are added. The
                // search-empty view is set only when nothing matched, so a search that returns
                // rows never shows a leftover empty view.
                adapter.removeEmptyView()
                adapter.data.clear()
                adapter.addData(targetList)
                if (targetList.isEmpty()) {
                    adapter.setEmptyView(searchEmptyView)
                }
            }
        })
        // Clearing the text fires afterTextChanged, which restores the unfiltered list and hides
        // this button.
        ivClose.click {
            etSearch.text.clear()
        }
        httpRequest()
        initLiveSupport()
    }

    private fun initLiveSupport() {
        // Any scroll of the list tries to slide the tab back out. autoHideLiveSupport ignores the
        // call unless the tab is currently fully shown.
        rvList.setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(
                v: View?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                autoHideLiveSupport(true)
            }
        })
        if (boolean(com.ralrofen.common.R.bool.new_live_support) && UserManager.getInstance().isLogin) {
            liveSupportGroup.visible()
            // Posted because tvLiveSupport has no width before layout. For example, with a 200px
            // label and 10dp equal to 30px, the group starts shifted 230px right.
            liveSupportGroup.post {
                liveSupportGroup.translationX = (tvLiveSupport.width + getDp(10)).toFloat()
            }
            liveSupportGroup.click {
                // The first tap only slides the tab in. Only a tap while it is fully shown opens
                // the chat or shows the dialog.
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                    return@click
                }
                // The chat opens for gold users, when the free-support flag is set, or when
                // DateUtils.isTimestampWeekOld returns false for the user's expiry date. The date
                // falls back to 0L when there is no user. Otherwise the live-support dialog is
                // shown.
                if (UserManager.getInstance().user?.isGold == true || boolean(com.ralrofen.common.R.bool.free_live_support) || !DateUtils.isTimestampWeekOld(
                        UserManager.getInstance().user?.expiredDate ?: 0L
                    )
                ) {
                    go("/liveChat/chatPage")
                } else {
                    CustomAlertDialog.showLiveSupportDialog(requireContext()).show()
                }
            }
        } else {
            liveSupportGroup.gone()
        }
    }

    /**
     * Animates translationX over 500ms between 0 and the label width plus 10dp, and flips
     * floatLiveSupportVis first. Hiding is a no-op when the tab is already shifted out. With the
     * 230px offset, hiding runs 0 → 230 and showing runs 230 → 0.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) {
            return
        }
        var targetStart = (tvLiveSupport.width + getDp(10)).toFloat()
        var targetEnd = 0f
        if (isHide) {
            if (floatLiveSupportVis) {
                return
            }
            floatLiveSupportVis = true
            targetStart = 0f
            targetEnd = (tvLiveSupport.width + getDp(10)).toFloat()
        } else {
            floatLiveSupportVis = false
            targetStart = (tvLiveSupport.width + getDp(10)).toFloat()
            targetEnd = 0f
        }
        ValueAnimator.ofFloat(targetStart, targetEnd).apply {
            duration = 500
            addUpdateListener { animation -> //添加监听
                val currentValue = animation.animatedValue as Float
                liveSupportGroup.translationX = currentValue
            }
        }.start()//开启动画
    }

    /**
     * Runs the request on an IO thread and delivers the result on the main thread through
     * RxUtil.ioMain. An empty result or a failure shows the error view only when the adapter has
     * no rows, so a failed retry keeps the rows already on screen.
     */
    private fun httpRequest() {
        ApiService.api.getFaq().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<FaqEntity>>(this, {
                if (it.isNotEmpty()) {
                    dataList.clear()
                    // Answers are rewritten through StringUtils.replaceSugarEmail before the nodes
                    // are built. Both the search and the AnswerNode children therefore see the
                    // rewritten text.
                    it.forEachIndexed { _, faqEntity ->
                        //统一过滤邮箱地址
                        faqEntity.answer =
                            StringUtils.replaceSugarEmail(faqEntity.answer).toString()
                        dataList.add(QuestionNode(faqEntity))
                    }
                    adapter.removeEmptyView()
                    adapter.data.clear()
                    adapter.addData(dataList)
                    // The search bar appears only after a non-empty result. A successful reload
                    // shows the full list, whatever text is in the search field.
                    lnlSearch.visible()
                } else {
                    if (adapter.data.isEmpty()) {
                        adapter.removeEmptyView()
                        adapter.setEmptyView(errorView)
                    }
                }
            }, {
                if (adapter.data.isEmpty()) {
                    adapter.removeEmptyView()
                    adapter.setEmptyView(errorView)
                }
            }))
    }

    /**
     * Binds question rows. itemViewType 1 must match the value FaqAdapter.getItemType returns for
     * QuestionNode.
     */
    inner class QuestionProvider : BaseNodeProvider() {
        override val layoutId: Int
            get() = R.layout.item_setting_faq_title
        override val itemViewType: Int
            get() = 1

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is QuestionNode) {
                helper.setText(R.id.title, item.faqEntity.question)
                setArrowSpin(helper, item, false)
            }
        }

        /**
         * A partial refresh animates the arrow only for payload 200. That is the value passed as
         * the last argument of expandOrCollapse in onClick, so only expand/collapse refreshes turn
         * the arrow.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            payloads.forEach {
                if (it is Int && it == 200) {
                    setArrowSpin(helper, item, true)
                }
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            getAdapter()?.expandOrCollapse(position, true, true, 200)
            // When the tapped row is the last visible one, the list scrolls 100dp after the 200ms
            // expand so the new answer comes into view.
            layoutManager?.let {
                if (position == it.findLastVisibleItemPosition()) {
                    rvList.postDelayed({ rvList.scrollBy(0, 100.dp2Px()) }, 200)
                }
            }
        }

        /**
         * The arrow sits at 90° when expanded and 0° when collapsed. A full bind sets the angle
         * directly so recycled rows show the right state, and a payload refresh rotates it over
         * 200ms.
         */
        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val entity = data as QuestionNode
            val imageView = helper.getView<ImageView>(R.id.arrow)
            if (entity.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200)
                        .setInterpolator(DecelerateInterpolator()).rotation(90f).start()
                } else {
                    imageView.rotation = 90f
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200)
                        .setInterpolator(DecelerateInterpolator()).rotation(0f).start()
                } else {
                    imageView.rotation = 0f
                }
            }
        }
    }

    /**
     * Binds answer rows. itemViewType 2 must match the value FaqAdapter.getItemType returns for
     * AnswerNode.
     */
    inner class AnswerProvider : BaseNodeProvider() {
        override val layoutId: Int
            get() = R.layout.item_setting_faq_item
        override val itemViewType: Int
            get() = 2

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is AnswerNode) {
                val tvQuestion = helper.getView<TextView>(R.id.content)
                // "<br>" tags are dropped case-insensitively. The plain text is shown first, and
                // the branches below may replace it with span-built text.
                tvQuestion.text = item.content.replace("<br>", "", true)
                if (item.content.contains(string(com.ralrofen.common.R.string.faq_verification_page))) {
                    // The rebuilt text puts the rest of the answer first and the verification
                    // phrase last, wherever the phrase was before. The phrase is split around the
                    // word "Verifications", so the resource must contain that word for index 1 to
                    // exist. Only that word becomes a themed link to the verification page.
                    val replaceLeft = item.content.replace("<br>", "", true).replace(string(com.ralrofen.common.R.string.faq_verification_page), "", true)
                    val target1 = string(com.ralrofen.common.R.string.faq_verification_page).split("Verifications")[0]
                    val target2 = string(com.ralrofen.common.R.string.faq_verification_page).split("Verifications")[1]
                    tvQuestion.buildSpannableString {
                        val themeColor = color(com.ralrofen.common.R.color.text_theme)
                        addText(replaceLeft, false)
                        addText(target1, false)
                        addText("Verifications", false) {
                            config(themeColor, false, true) {
                                go("/setting/verification")
                            }
                        }
                        addText(target2, false)
                    }
                }
                if (item.content.contains(string(com.ralrofen.common.R.string.please_email_us_tips)) || item.content.contains(
                        string(com.ralrofen.common.R.string.please_email_us_tips_test)
                    )
                ) {
                    // Both tip variants are replaced with the new tip text, then the text is split
                    // on "email us". The new text must contain that phrase so the split gives at
                    // least two parts. The first replace ignores case and the second does not.
                    val arrays =
                        item.content.replace("<br>", "", true).replace(
                            string(com.ralrofen.common.R.string.please_email_us_tips),
                            string(com.ralrofen.common.R.string.please_email_us_tips_new),
                            true
                        )
                            .replace(
                                string(com.ralrofen.common.R.string.please_email_us_tips_test),
                                string(com.ralrofen.common.R.string.please_email_us_tips_new),
                            ).split("email us")
                    val target1 = arrays[0]
                    // The literal phone number in the part after "email us" is swapped for the
                    // number from resources. Parts after a second "email us" are dropped.
                    val target2 = arrays[1].replace(
                        "1-800-555-0199",
                        string(com.ralrofen.common.R.string.payment_phone_number_second)
                    )
                    tvQuestion.buildSpannableString {
                        val themeColor = color(com.ralrofen.common.R.color.text_theme)
                        addText(target1, false)
                        addText("email us", false) {
                            config(themeColor, true, false) { go("/setting/feedback") }
                        }
                        addText(target2, false)
                    }
                }
                // Runs last so web links are added to whichever text the branches above left in
                // the view.
                tvQuestion.interceptHyperLink()
            }
        }
    }

    /**
     * Each node class maps to the item type its provider declares. Any other node gets -1, which
     * no provider handles.
     */
    inner class FaqAdapter : BaseNodeAdapter() {
        init {
            this.addNodeProvider(QuestionProvider())
            this.addNodeProvider(AnswerProvider())
        }

        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            return when (data[position]) {
                is QuestionNode -> {
                    1
                }
                is AnswerNode -> {
                    2
                }
                else -> -1
            }
        }
    }

    inner class AnswerNode(val content: String) : BaseNode() {
        override val childNode: MutableList<BaseNode>?
            get() = null
    }

    /**
     * Each question has exactly one answer child, built from the answer text at construction time.
     * It starts collapsed, so the list first shows only questions.
     */
    inner class QuestionNode(val faqEntity: FaqEntity) : BaseExpandNode() {
        private val nodes: MutableList<BaseNode> = mutableListOf()

        init {
            nodes.clear()
            nodes.add(AnswerNode(faqEntity.answer))
            isExpanded = false
        }

        override val childNode: MutableList<BaseNode>
            get() = nodes
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_loading_view)
    }

    /**
     * Tapping the error view puts the loading view back and repeats the request.
     */
    private fun createErrorView(): View {
        val errorView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_error_view)
        errorView.click {
            adapter.setEmptyView(loadingView)
            httpRequest()
        }
        return errorView
    }

    /**
     * Tapping this view also puts the loading view back and repeats the request.
     */
    private fun createEmptyView(): View {
        val emptyView = UIHelper.inflate(context, com.ralrofen.common.R.layout.layout_base_empty_view)
        emptyView.click {
            adapter.setEmptyView(loadingView)
            httpRequest()
        }
        return emptyView
    }

    /**
     * The whole tip text becomes one themed, clickable span that opens the feedback page.
     */
    private fun createSearchEmptyView(): View {
        val emptyView = UIHelper.inflate(context, R.layout.layout_faq_search_empty)
        val tvSearchTip = emptyView.findViewById<TextView>(R.id.tvSearchTip)
        val themeColor = color(com.ralrofen.common.R.color.text_theme)
        tvSearchTip.buildSpannableString {
            addText(tvSearchTip.text.toString(), false) {
                config(themeColor, true, false) { go("/setting/feedback") }
            }
        }
        return emptyView
    }

    // Replaces web links in the text with spans that open them in an external viewer
    private fun TextView.interceptHyperLink() {
        // LinkMovementMethod is what delivers taps to the ClickableSpans. A highlight color of 0
        // stops the tapped span from being tinted.
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = 0
        val content = text
        // When the text is not Spannable, nothing is linkified and the text stays as it is.
        if ((content is Spannable)) {
            val length = content.length
            val spannable = text as Spannable
            Linkify.addLinks(spannable, Linkify.WEB_URLS);
            val spans = spannable.getSpans(0, length, URLSpan::class.java)
            if (spans.isEmpty()) {
                return
            }
            val ssb = SpannableStringBuilder(content);
            // The copy keeps the text and its other spans. Its URL spans are dropped and only
            // http/https ones are put back.
            spans.forEach { ssb.removeSpan(it) }
            for (span in spans) {
                if (span.url.indexOf("http://") == 0 || span.url.indexOf("https://") == 0) {
                    ssb.setSpan(
                        CustomUrlSpan(
                            span.url,
                            requireActivity()
                        ), spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_MARK_MARK
                    )
                }
            }
            setText(ssb)
        }
    }

    /**
     * Draws links underlined in the theme color. A tap sends an ACTION_VIEW intent for the URL
     * through the held activity.
     */
    private class CustomUrlSpan(val url: String, val activity: Activity) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(com.ralrofen.common.R.color.text_theme)
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        }
    }

    /**
     * Jumps straight to the first row, without a smooth scroll.
     */
    public fun goListTop() {
        rvList.scrollToPosition(0)
    }
}
