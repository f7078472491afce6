/*
 * Screen for submitting a dating tip made of a title, body text and a category chosen from a
 * drop-down popup, sent only after an agreement checkbox is ticked. On start it fetches the
 * category tree; on success setData fills in counts and builds the popup, whose two nested
 * adapters show category groups and their selectable children. Picking a child stores its category
 * in the shared `category` field, which setRightState checks along with both texts and the
 * checkbox to decide whether the send button is enabled. Sending posts the form and, on success,
 * shows a dialog that closes the screen.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.graphics.Rect
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceCategoryChildrenEvent
import com.ralrofen.common.data.entity.AdviceCategoryEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

@Route(path = "/setting/add_advice")
class AddDatingTipActivity : BaseActivity() {
    private val etType: TextView by bind(R.id.edit_type)
    private val etTitle: EditText by bind(R.id.et_title)
    var list = arrayListOf<AdviceCategoryEntity>()
    /**
     * Only assigned in setData after the category request succeeds, so it stays uninitialized
     * until then and is rebuilt on every successful fetch.
     */
    private lateinit var chooseTypePop: BottomTypeDialog
    private val ivSortArrow: ThemeImageView by bind(R.id.arrow)
    private val etContent: EditText by bind(R.id.et_content)
    private val send: Button by bind(R.id.send)
    /**
     * Empty until a child is picked in the popup; while empty the send button stays disabled.
     */
    private var category = ""
    private val check: ImageView by bind(R.id.cbAgreement)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val agreement: TextView by bind(R.id.tv_protocol)
    private val adviceTips: TextView by bind(R.id.advice_tips)
    private val contentTips: TextView by bind(R.id.content_tips)
    private val titleCount: TextView by bind(R.id.title_count)
    private val contentCount: TextView by bind(R.id.content_count)
    override fun getLayoutId(): Int = R.layout.activity_add_dating_tip

    override fun initView() {
        getCategoryList()
        initClick()

        val color = color(CommonR.color.text_theme)
        agreement.buildSpannableString {
            // Tapping this span toggles the checkbox just like tapping the checkbox itself, so the
            // button state must be recomputed here too.
            addText(string(CommonR.string.read_and_agree), true) {
                config(color, false, false) {
                    check.isSelected = !check.isSelected
                    setRightState()
                }
            }
            addText(string(CommonR.string.label_tips_policy), true) {
                config(color, true, false) {
                    jumpPhoneBrowser(
                        this@AddDatingTipActivity,
                        "https://www.tips-portal.example/" + string(CommonR.string.tips_policy_url),
                        string(CommonR.string.label_privacy_policy)
                    )
                }
            }
        }

        // Starts unticked and setRightState runs right after, so the send button begins disabled.
        check.isSelected = false
        check.click {
            it.isSelected = !it.isSelected
            setRightState()
        }
        setRightState()
    }

    private fun initClick() {
        findViewById<View>(R.id.back).click {
            finish()
        }
        send.click {
            //添加约会小建议
            addDatingAdvice()
        }

        findViewById<View>(R.id.ll_content).click {
            showTypeDialog()
        }

        // The count labels are rewritten on every change, and setRightState runs so the button
        // follows the text.
        etTitle.wrapperContent(this, {
            minCount = 0
            maxCount = 80
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            setRightState()
            titleCount.text = "${it?.length} / 80"
            true
        })
        etContent.wrapperContent(this, {
            minCount = 0
            maxCount = 2000
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            setRightState()
            contentCount.text = "${it?.length} / 2000"
            true
        })
        // The hint is hidden while the field has focus and comes back on blur only if the field is
        // still empty.
        etTitle.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                adviceTips.gone()
            } else {
                adviceTips.visible(etTitle.text.toString().isEmpty())
            }
        }

        etContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                contentTips.gone()
            } else {
                contentTips.visible(etContent.text.toString().isEmpty())
            }
        }
        etContent.fixScrollClash()
    }

    private fun addDatingAdvice() {
        // On success the loading is dismissed before the dialog opens; on failure only the error
        // message is toasted.
        showLoading()
        // The third argument is the text shown in the type field, set from the picked child's
        // title, not the `category` field.
        ApiService.api.addDatingAdvice(etTitle.text.toString(), etContent.text.toString(), etType.text.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                dismissLoading()
                showDialog()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    fun setRightState() {
        // Whitespace-only text counts as empty: a title of "   " trims to "" and keeps the button
        // disabled even with everything else filled in.
        val b = etTitle.text.trim().isNotEmpty() && category.isNotEmpty() && check.isSelected
                && etContent.text.trim().isNotEmpty()
        send.isEnabled = b
    }

    private fun showTypeDialog() {
        // Taps before the categories have loaded do nothing, because the popup does not exist yet.
        if (!::chooseTypePop.isInitialized) return
        // Turns the arrow to 180 degrees while the popup is open; the popup's dismiss listener
        // turns it to 360 so it points back the original way.
        ivSortArrow.animate().rotation(180f)
        chooseTypePop.showAsDropDown(findViewById(R.id.ll_content))
    }

    /**
     * 获取分类
     */
    fun getCategoryList() {
        dataLoading.showLoading()
        ApiService.api.getAdviceCategory()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                dataLoading.showContentView()
                setData(it)
            }, {
                // The error view's retry calls this method again, so failures can be retried as
                // many times as the user likes.
                dataLoading.showErrorView {
                    getCategoryList()
                }
            }))
    }

    /**
     * The dialog's only button finishes the activity, so a successful submission always leaves
     * this screen.
     */
    private fun showDialog() {
        CustomAlertDialog(
            this,
            title = string(CommonR.string.advice_success_new_title),
            message = string(CommonR.string.advice_success_new_content),
            negativeText = string(CommonR.string.Continue),
            negativeColor = CommonR.color.text_theme,
            mClick = {
                finish()
            }
        ).show()
    }

    private fun setData(addAdviceCategoryList: AddAdviceCategoryEntity) {
        // A group with no children gets one child built from the group's own fields with a count
        // of 0, so every group shows at least one selectable row.
        addAdviceCategoryList.list.forEach { bean ->
            if (bean.children.isEmpty()) {
                bean.children.add(
                    AdviceCategoryChildrenEvent(
                        category = bean.category, cid = bean.cid,
                        id = bean.id, title = bean.title, cnt = 0
                    )
                )
            }
            // Counts are matched by child id against categoryCnt, e.g. a child with id 5 and an
            // entry {categoryId 5, cnt 3} gets cnt 3. Children with no match keep their current
            // count, and if several entries match, the last one wins.
            bean.children.forEach { itemBean ->
                addAdviceCategoryList.categoryCnt.forEach {
                    if (it.categoryId == itemBean.id) {
                        itemBean.cnt = it.cnt
                    }
                }
            }
        }
        // `list` must be set before the popup is built, because the popup's adapter reads it once
        // when the popup is constructed.
        list = addAdviceCategoryList.list
        // The callback copies the child's category into shared state, shows its title as HTML,
        // refreshes the button and closes the popup.
        chooseTypePop = BottomTypeDialog(this) {
            category = it.category
            etType.text = Html.fromHtml(it.title, 0)
            setRightState()
            chooseTypePop.dismiss()
        }
    }

    inner class BottomTypeDialog(
        context: Context,
        var selected: (AdviceCategoryChildrenEvent) -> Unit
    ) : PopupWindow() {

        private var recycler: RecyclerView? = null

        // BaseQuickAdapter.data has an internal setter
        @Suppress("INVISIBLE_SETTER")
        private val selectAdapter: Adapter by lazy {
            Adapter(selected).apply {
                data = list
            }
        }

        init {
            contentView = UIHelper.inflate(context, R.layout.pop_dating_tips_type_select)
            // Leaves a 16dp margin on each side of the screen.
            width = ScreenUtil.getScreenWidth() - 16.dp2Px() * 2
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            inputMethodMode = INPUT_METHOD_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            // Focusable and not outside-touchable, so the popup takes input focus while it is
            // open.
            isFocusable = true
            isOutsideTouchable = false
            setOnDismissListener {
                ivSortArrow.animate().rotation(360f)
            }
            initView(context)
        }

        private fun initView(context: Context) {
            recycler = contentView.findViewById(R.id.recycler)
            recycler?.run {
                layoutManager = LinearLayoutManager(context)
                adapter = selectAdapter
                isNestedScrollingEnabled = false
            }
        }


    }

    inner class Adapter(var selected: (AdviceCategoryChildrenEvent) -> Unit) :
        BaseQuickAdapter<AdviceCategoryEntity, BaseViewHolder>(R.layout.item_choose_advice_type_title, null) {
        /**
         * Each bind creates a new child adapter for the group and forwards a tapped row's child to
         * `selected`.
         */
        override fun convert(holder: BaseViewHolder, item: AdviceCategoryEntity) {
            val tvTitle = holder.getView<TextView>(R.id.tv_title)
            val rvList = holder.getView<RecyclerView>(R.id.rv_list)
            // The group title is rendered from HTML and framed with dashes to set it apart from
            // the child rows.
            tvTitle.text = "--${Html.fromHtml(item.title, 0)}--"
            val adapter = ChooseAdapter()
            adapter.setOnItemClickListener { _, _, position ->
                selected(adapter.getItem(position))
            }
            adapter.setList(item.children)
            rvList.adapter = adapter
            rvList.layoutManager =
                LinearLayoutManager(this@AddDatingTipActivity)
        }
    }

    /**
     * Not an inner class, so it cannot reach the activity's fields; clicks are wired by the
     * enclosing Adapter.
     */
    private class ChooseAdapter : BaseQuickAdapter<AdviceCategoryChildrenEvent, BaseViewHolder>(
        R.layout.item_choose_advice_type, null
    ) {
        override fun convert(holder: BaseViewHolder, item: AdviceCategoryChildrenEvent) {
            val title = holder.getView<TextView>(R.id.title)
            val count = holder.getView<TextView>(R.id.tv_itemize_count)
            // The child's count is formatted into the title string itself, so the separate count
            // view is always hidden.
            title.text = Html.fromHtml(item.title + string(R.string.tips_itemize_count, item.cnt), 0)
            count.gone()
        }

    }
}
