/*
 * A profile form row with a title and a value shown either as read-only text or as an editable
 * field. It also holds an arrow, a premium tag, a loading spinner and an optional tip beside the
 * title. Initial values come from the ProfileChooseItemView styleable attributes and are applied
 * through the same public setters callers use. The display mode has to be set before content and
 * hint, because both setters write to whichever view the current mode selects.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView

class ProfileChooseItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These are the values of pc_view_type. Any value other than PC_VIEW_MODE_EDIT behaves as text
     * mode.
     */
    companion object {
        const val PC_VIEW_MODE_TEXT = 0
        const val PC_VIEW_MODE_EDIT = 1
    }

    private val tvTitle by bind<TextView>(R.id.tv_profile_item_title)
    private val tvTitleTip by bind<TextView>(R.id.tvTitleTip)
    private val tvContent by bind<TextView>(R.id.tv_profile_item_content)
    private val etContent by bind<EditText>(R.id.et_profile_item_content)
    private val ivArrow by bind<ThemeImageView>(R.id.iv_profile_item_arrow)
    private val tvGoldTag by bind<TextView>(R.id.tv_tag_premium)
    private val pbLoading by bind<ProgressBar>(R.id.pb_loading)
    private var isGold: Boolean = false
    private var viewType = PC_VIEW_MODE_TEXT

    private var title = ""

    private var content = ""

    private var hint = ""

    init {
        // Inflates the row's children into this view before initView applies the attributes to
        // them.
        UIHelper.inflate(context, R.layout.layout_profile_choose_item, this)
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ProfileChooseItemView)
        viewType = ta.getInt(R.styleable.ProfileChooseItemView_pc_view_type, PC_VIEW_MODE_TEXT)
        title = ta.getString(R.styleable.ProfileChooseItemView_pc_title_text).orEmpty()
        content = ta.getString(R.styleable.ProfileChooseItemView_pc_content_text).orEmpty()
        hint = ta.getString(R.styleable.ProfileChooseItemView_pc_hint_text).orEmpty()
        isGold = ta.getBoolean(R.styleable.ProfileChooseItemView_pc_is_gold_feat, false)
        // Recycled once all values are read. The setters below use only the copied fields.
        ta.recycle()

        // The mode is applied first, because setContent and setHint branch on viewType.
        setViewType(viewType)
        setTitle(title)
        setContent(content)
        setHint(hint)
        setIsGold(isGold)
    }

    fun getInputView() = etContent
    fun getArrowView() = ivArrow

    fun getTitle() = tvTitle

    /**
     * Only switches which view is visible. Text already set on the other view is not carried over,
     * so call setContent again after changing modes.
     */
    fun setViewType(viewType: Int) {
        this.viewType = viewType
        when (viewType) {
            PC_VIEW_MODE_EDIT -> {
                etContent.visible()
                tvContent.gone()
            }
            else -> {
                etContent.gone()
                tvContent.visible()
            }
        }
    }

    fun setTitle(title: String) {
        this.title = title
        tvTitle.text = title
    }

    /**
     * In text mode an empty value is displayed as "-", while the stored content stays empty.
     * Because the text view is then never empty, its hint does not appear.
     */
    fun setContent(content: String) {
        this.content = content
        when (viewType) {
            PC_VIEW_MODE_EDIT -> etContent.setText(content)
            else -> tvContent.text = content.ifEmpty { "-" }
        }
    }

    fun setHint(hint: String) {
        this.hint = hint
        when (viewType) {
            PC_VIEW_MODE_EDIT -> etContent.hint = hint
            else -> tvContent.hint = hint
        }
    }

    fun setIsGold(isGold: Boolean) {
        this.isGold = isGold
        tvGoldTag.visible(isGold)
    }

    fun setIsLoading(loading: Boolean) {
        pbLoading.visible(loading)
    }

    fun setArrowVisible(visible: Boolean) {
        ivArrow.visible(visible)
    }

    /**
     * Always makes the tip visible, even for an empty string. Nothing in this class hides it
     * again.
     */
    fun setTitleTip(tip: String) {
        tvTitleTip.text = tip
        tvTitleTip.visible()
    }
}
