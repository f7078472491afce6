/*
 * Popup for picking a companion type from a list or entering a custom one, reporting the choice
 * through the selected callback and then dismissing. The init block inflates the layout, sizes the
 * window and wires views in initView; a text watcher enables saving only for at least two trimmed
 * characters. A custom type is sent with id "100", and when the popup opens with such a type its
 * text is shown read-only until the clear button is pressed, which also fires the clear callback.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

class CompanionBottomTypeDialog(
    var context: Context,
    private var companionTypeList: List<CompanionTypeEntity> = mutableListOf(),
    private var companionType: CompanionTypeEntity? = null,
    private var selected: ((CompanionTypeEntity) -> Unit)? = null,
    private var clear: (() -> Unit)? = null,
) : PopupWindow() {

    private var recycler: RecyclerView? = null
    private var etType: EditText?=null
    private var tvSave: TextView?=null
    private var tvCharacters: TextView? = null
    private var ivClear:ImageView?=null

    /**
     * Created on first access in initView; clicks index companionTypeList, the same list passed to
     * setList, so positions match.
     */
    private val selectAdapter by lazy {
        CompanionTypeAdapter().apply {
            setList(companionTypeList)
            setOnItemClickListener{ _, _, position ->
                selected?.invoke(companionTypeList[position])
                dismiss()
            }
        }
    }
    init {
        contentView=UIHelper.inflate(context,R.layout.pop_companion_type_select)
        // Leaves a 16dp margin on each side; at density 3 on a 1080px screen this is 1080 - 2 * 48
        // = 984px.
        width=ScreenUtil.screenWidth - 16.dp2Px() * 2
        height= ViewGroup.LayoutParams.WRAP_CONTENT
        inputMethodMode = INPUT_METHOD_NEEDED
        softInputMode= 0x10
        isFocusable=true
        isOutsideTouchable=false
        initView(context)
    }

    /**构造函数初始化view*/
    private fun initView(context: Context) {
        recycler=contentView.findViewById(R.id.recycler)
        etType=contentView.findViewById(R.id.etType)
        tvSave=contentView.findViewById(R.id.tv_save)
        tvCharacters=contentView.findViewById(R.id.tv_characters)
        ivClear=contentView.findViewById(R.id.iv_clear)
        recycler?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = selectAdapter
            isNestedScrollingEnabled = false
        }
        tvSave?.isEnabled=false
        tvSave?.setTextColor(context.getColor(com.ralrofen.common.R.color.color_888888))
        //保存自定义类型
        tvSave?.click {
            // id "100" marks a custom type; the check at the end of initView uses it to detect one
            // when editing.
            selected?.invoke(
                CompanionTypeEntity(
                    id = "100",
                    descr = etType?.text.toString()
                )
            )
            dismiss()
        }

        //清除内容
        ivClear?.click {
            etType?.apply {
                // Restores editing that is turned off when an existing custom type is shown.
                isFocusable=true
                isFocusableInTouchMode=true
                setText("")
                requestFocus()
                clear?.invoke()
            }
            ivClear?.gone()
            tvSave?.visible()
            tvSave?.isEnabled=false
            tvSave?.setTextColor(context.getColor(com.ralrofen.common.R.color.color_888888))
        }
        etType?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {


            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable?) {

                // Counts trimmed characters, so " a " gives 1 and keeps saving disabled.
                val length = s?.trim()?.length ?: 0
                // Every edit hides the clear button and shows save, including edits made by
                // setText.
                ivClear?.gone()
               tvSave?.visible()
                //至少2个有效字符才可保存
                if (length < 2||s.isNullOrBlank()) {
                    tvSave?.isEnabled=false
                    tvSave?.setTextColor(context.getColor(com.ralrofen.common.R.color.color_888888))
                    tvCharacters!!.visible()
                } else {
                    tvSave?.isEnabled=true
                    tvSave?.setTextColor(context.getColor(com.ralrofen.common.R.color.text_theme))
                    tvCharacters!!.gone()
                }
            }

        })
        //编辑自定义活动名
        if (companionType!=null){
            // setText fires the watcher added above, which hides ivClear and shows tvSave, so the
            // two lines after it must run later to restore the read-only layout.
            if (companionType!!.id=="100"){
                etType?.apply {
                    isFocusable=false
                    isFocusableInTouchMode=false
                    setText(companionType!!.descr)
                }
                tvSave?.gone()
                ivClear?.visible()
            }
        }

    }
}
