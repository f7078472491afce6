/*
 * Binds the "my personality" card of a user profile. For items equal to the string "17", it sets
 * the section label, shows the user's personality description in an ExpandableView, and writes the
 * names that TypeConfig's short personality list gives for the user's personality key, joined with
 * commas. The card keeps its height only when there is a name or a description; otherwise it is
 * collapsed to zero height. The private tag helpers fill a FlowLayout with tags up to three
 * measured rows and give tags that also appear in a second list a highlighted background.
 */
package com.ralrofen.profile.adapter

import android.text.Layout
import android.text.TextPaint
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

class UserProfileFlowAndContentProvider(
    private var isPreview: Boolean = false
) : BaseItemProvider<Any>() {

    /**
     * Items of view type 17 are routed to this provider.
     */
    override val itemViewType get() = "17".toInt()

    override val layoutId get() = R.layout.item_profile_flow_and_content

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        //content text area
        val tvContent = helper.getView<ExpandableView>(R.id.tv_content_about_me)
        val tvLabel = helper.getView<TextView>(R.id.tv_label_flow)
        val tvLabelContent = helper.getView<TextView>(R.id.tvLabelContent)
        // Only the string "17" is bound. Any other item leaves the views as the recycled holder
        // had them.
        when (item) {
            "17" -> {
                initMyPersonality(user, tvLabel, tvLabelContent, helper, tvContent)
            }
        }
    }

    /**
     * Returns true when tags were cut off at the row limit from calculateItemLine; with expand,
     * every tag is added. Each tag whose text equals an entry of myDataList gets the same-tag
     * background. Counting i after each add limits the layout to position + 1 views.
     */
    private fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<String>,
        myDataList: List<String>,
        expand: Boolean = false
    ): Boolean {
        flowLayout.removeAllViews()
        var i = 0
        var position = dataList.size - 1
        var isMoreHide = false
        if (!expand) {
            position = calculateItemLine(dataList)
            isMoreHide = position < dataList.size - 1
        }
        for (s in dataList) {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            val tv = view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            tv.text = s
            myDataList.forEach {
                if (s == it) {
                    tv.setBackgroundResource(com.ralrofen.common.R.drawable.shape_profile_bottom_type_same_tag)
                }
            }
            //add
            flowLayout.addView(view)




            if (++i > position) break
        }
        return isMoreHide
    }

    private fun initFlowLayout(
        typeEntityList: TypeEntityList,
        tvLabelContent: TextView,
        selectKey: Long,
        helper: BaseViewHolder,
        content: String
    ) {
        val list = typeEntityList.getValueListByKey(selectKey)
        tvLabelContent.text = list.joinToString(separator = ", ")
        if (list.isNotEmpty() || content.isNotEmpty())
            // Height is set both ways on each bind, so a recycled holder does not keep a zero
            // height from an earlier empty user.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        else
            helper.itemView.layoutParams.height = 0
    }


    private fun initMyPersonality(
        user: UserEntity,
        tvLabel: TextView,
        tvLabelContent: TextView,
        helper: BaseViewHolder,
        tvContent: ExpandableView
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_personality)
        // The cleaned description is also passed on, so the card stays visible when a description
        // exists but no personality name is found.
        val content = replaceBlankLeaveOne(user.personalityDesc, "\n")
        tvContent.setOriginalText(content)
        initFlowLayout(
            TypeConfig.instance.typePersonalityShort,
            tvLabelContent,
            user.personality.toLong(),
            helper,
            content
        )
    }

    //计算 显示三排 的 tag数
    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 3): Int {
        // Packs tags greedily into rows of the screen width less 32dp, each costing its text width
        // plus 36dp. It returns the index of the last tag that fits in maxLine rows, or size - 1
        // when all fit. For example, with 600 px rows and 250 px tags, two fit per row, the
        // seventh opens a fourth row, and 5 is returned.
        val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tv = view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val screenWidth = context.resources.displayMetrics.widthPixels - 32.dp2Px()
        val paint: TextPaint = tv.paint
        var itemWidth: Int
        var rowWidth = screenWidth //用于计算 每行的剩余宽度
        var itemLine = 1
        var position = 0
        for (item in contentList) {
            itemWidth =
                Layout.getDesiredWidth(item, 0, item.length, paint).toInt() + 36.dp2Px()
            // A new row restarts at full width, and the tag that opened it is counted on that row.
            if (rowWidth < itemWidth) {//item + 页面间距
                itemLine++
                if (itemLine > maxLine) {
                    return position - 1
                }
                rowWidth = screenWidth
            }
            position++
            rowWidth -= itemWidth
        }
        return position - 1
    }
}
