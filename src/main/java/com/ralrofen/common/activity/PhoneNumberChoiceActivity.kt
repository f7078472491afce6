/*
 * Lets the user pick a dialing code from a searchable list, then posts the chosen entry on the
 * event bus and closes. initView loads the full list once and wires the adapter, and typing in the
 * search field replaces the shown list. The shown list is shared with the row-click handler, which
 * indexes into it. The current selection decides which rows are highlighted.
 */
package com.ralrofen.common.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import java.util.Locale

@Route(path = "/common/phoneNumber")
class PhoneNumberChoiceActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_phone_number_choice

    private val llSearchInput: LinearLayout by bind(R.id.llSearchInput)
    private val etCodeSearch: EditText by bind(R.id.etCodeSearch)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val ivSearchClear: ImageView by bind(R.id.ivSearchClear)
    private val rvCode: RecyclerView by bind(R.id.rvCodeData)

    /**
     * Starts as the locale's code, so that row is highlighted before any tap; it is replaced by
     * the tapped entry just before the screen closes.
     */
    private var selectPhoneCodeBean: PhoneCodeEntity = PhoneCodeUtils.getInstance().localePhoneCodeBean
    /**
     * Filled once in initView; searching reads it but never changes it.
     */
    private val phoneCodeBeans: MutableList<PhoneCodeEntity> = arrayListOf()
    /**
     * The list the adapter currently shows. Click positions index into it, so it must be
     * reassigned whenever the adapter gets a new list.
     */
    private var searchReasonBeans: MutableList<PhoneCodeEntity> = arrayListOf()
    private val phoneCodeAdapter = PhoneCodeAdapter()

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        llSearchInput.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().getPhoneCodeBeans())
        // Shares the full list object rather than copying it, so with no search every code is
        // shown.
        searchReasonBeans = phoneCodeBeans
        phoneCodeAdapter.setOnItemClickListener { _, _, position ->
            if (searchReasonBeans.isEmpty() || position > searchReasonBeans.size - 1)
                return@setOnItemClickListener
            selectPhoneCodeBean = searchReasonBeans[position]
            // The chosen entry leaves this screen only through this event bus post.
            EventBusHelper.post(selectPhoneCodeBean)
            finish()
        }
        phoneCodeAdapter.setList(searchReasonBeans)
        rvCode.vertical()
        rvCode.adapter = phoneCodeAdapter
        bindAction()
    }

    /**
     * Inner so that rows can compare against the activity's current selection.
     */
    private inner class PhoneCodeAdapter :
        BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(R.layout.item_new_phone_code) {

        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            // A code of 44 is shown as +44.
            holder.setText(R.id.tvCode, "+" + item.code)
            holder.setText(R.id.tvEN, item.en)
            holder.getView<TextView>(R.id.tvEN).keepOriginTextSize(14f)
            holder.getView<TextView>(R.id.tvCode).keepOriginTextSize(14f)
            // Rows are matched by code alone, so every entry sharing the selected code is
            // highlighted.
            holder.getView<ConstraintLayout>(R.id.clRoot).isSelected =
                item.code == selectPhoneCodeBean.code
        }
    }

    private fun bindAction() {
        ivBack.click {
            finish()
        }
        ivSearchClear.click {
            etCodeSearch.text.clear()
        }
        etCodeSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(data: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(data: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(data: Editable?) {
                doSearch(data.toString())
                // Clearing the field fires this watcher again with an empty string, which restores
                // the full list and hides the clear button.
                ivSearchClear.visible(data.toString().isNotEmpty())
            }
        })
        etCodeSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The search key only hides the keyboard, because filtering already happened as
                // each character was typed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hiddenInputMethod()
                    return true
                }
                // Returning false leaves other editor actions to default handling.
                return false
            }
        })
    }

    // Filters by dialing code or English country name, case-insensitively.
    private fun doSearch(key: String) {
        if (key.isEmpty()) {
            searchReasonBeans = phoneCodeBeans
            phoneCodeAdapter.setList(searchReasonBeans)
        } else {
            // Matching is by substring anywhere. A key of 4 matches code 44, and "ger" matches
            // both Germany and Algeria.
            val list = mutableListOf<PhoneCodeEntity>()
            val lowerCase = key.lowercase(Locale.ROOT)
            phoneCodeBeans.forEach {
                val code = it.code.toString().lowercase()
                val en = it.en.lowercase()
                if (code.contains(lowerCase) || en.contains(lowerCase)) {
                    list.add(it)
                }
            }
            // Both updates are needed: the adapter shows the filtered list, and the click handler
            // resolves positions against searchReasonBeans.
            searchReasonBeans = list
            phoneCodeAdapter.setList(list)
        }
    }

}
