/*
 * Binds a profile list item that shows a label and one comma-separated line of values, either the
 * hobbies entry (item "6") or the favorite music entry (item "18"). convert picks the entry by the
 * item string, and initFlowLayout looks up the values in a TypeConfig list using the numeric key
 * stored on the profile user, then writes them to an ExpandableTextView. For hobbies it puts the
 * user's custom hobbies first and also gathers the logged-in viewer's hobbies. initFlowData and
 * calculateItemLine fill a FlowLayout with tag views, capped at three wrapped lines unless
 * expanded. notifyHobby asks the adapter to rebind the hobby row with a payload.
 */
package com.ralrofen.profile.adapter

import android.text.Layout
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

/**
 * When isPreview is true, initFlowData gives every tag the "same" background and skips matching
 * against the viewer's list.
 */
class UserProfileFlowProvider(private var isPreview: Boolean = false) : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = "6".toInt()
    override val layoutId: Int
        get() = R.layout.item_profile_flow

    private fun calculateItemLine(
        contentList: MutableList<String>,
        maxLine: Int = 3
    ): Int {
        var _line = 1
        var maxNum = 0
        // A throwaway tag view is inflated only to borrow its TextView paint, so the measured
        // widths use the real tags' font.
        val tvFilterTagView = UIHelper.inflate(
            context,
            com.ralrofen.common.R.layout.item_proile_bottom_type_tag
        )
        val tvOption = tvFilterTagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val width = context.resources.displayMetrics.widthPixels - 32.dp2Px()
        val paint = tvOption.paint
        var remainWidth = width
        contentList.forEachIndexed { _, content ->
            val w = Layout.getDesiredWidth(content, 0, content.length, paint)
            val viewWidth = w.toInt() + 36.dp2Px()
            // A tag wider than a whole line still takes a line on its own and drives remainWidth
            // negative, so the next tag always wraps.
            if (remainWidth < viewWidth) {
                // 下一行
                _line++
                if (_line > maxLine) {
                    // 最多3行
                    return maxNum - 1
                }
                remainWidth = width
            }
            remainWidth -= viewWidth
            maxNum += 1
        }
        return maxNum - 1
    }


    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast throws if this provider is attached to any adapter other than
        // UserProfileBaseAdapter.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvLabel = helper.getView<TextView>(R.id.tv_label_flow)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tvContent)

        // Any other item value leaves the recycled views exactly as they were.
        when (item) {
            "6" -> initUserHobbies(user, tvLabel, tvContent, helper)
            "18" -> initMyFavoriteMusic(user, tvLabel, tvContent, helper)
        }
    }

    private fun initMyFavoriteMusic(
        user: UserEntity,
        tvLabel: TextView,
        tvContent: ExpandableTextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.label_my_favorite_music)
        initFlowLayout(
            TypeConfig.instance.typeMusic,
            tvContent,
            user.favoriteMusic.toLong(),
            helper,
            "18"
        )
    }

    private fun initUserHobbies(
        user: UserEntity,
        tvLabel: TextView,
        tvContent: ExpandableTextView,
        helper: BaseViewHolder
    ) {
        tvLabel.text = string(com.ralrofen.common.R.string.my_hobbies_interests)
        initFlowLayout(
            TypeConfig.instance.typeInterestShort,
            tvContent,
            user.hobby.toLong(),
            helper,
            "6"
        )
    }

    /**
     * selectKey is the user's stored hobby or music key, resolved to display strings through
     * getValueListByKey. When no user is logged in, the viewer's hobby list falls back to key 0.
     */
    private fun initFlowLayout(
        typeEntityList: TypeEntityList,
        tvContent: ExpandableTextView,
        selectKey: Long,
        helper: BaseViewHolder,
        type: String
    ) {
        var users = mutableListOf<String>()
        var myUsers = mutableListOf<String>()
        if ("6" == type) {
            (getAdapter() as UserProfileBaseAdapter).user.customizedHobbyList.forEach {
                users.add(it.content)
            }
            users.addAll(typeEntityList.getValueListByKey(selectKey).toMutableList())
            val typeEntityList =
                typeEntityList.getValueListByKey(UserManager.instance.user?.hobby ?: 0L)
            UserManager.instance.user?.customizedHobbyList?.forEach {
                myUsers.add(it.content)
            }
            myUsers.addAll(typeEntityList)
        } else {
            users = typeEntityList.getValueListByKey(selectKey).toMutableList()
        }
        tvContent.originalText = users.joinToString(", ")
        // The height is set in both branches because view holders are recycled. A zero height
        // hides an empty row, and WRAP_CONTENT restores it.
        if (users.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    /**
     * Returns true when the tags were cut short. When expand is false, only tags up to the index
     * from calculateItemLine are added. For example, 5 tags with a returned index of 2 add 3 tags
     * and return true. When expand is true, all tags are added.
     */
    private fun initFlowData(
        flowLayout: FlowLayout,
        dataList: MutableList<String>,
        myDataList: MutableList<String>,
        expand: Boolean = false,
        type: String
    ): Boolean {
        flowLayout.removeAllViews()
        var position = dataList.size - 1
        val currentLine: Int
        var isShow = false
        if (expand.not()) {
            currentLine = calculateItemLine(dataList)
            if (currentLine < dataList.size - 1) {
                isShow = true
            }
            position = currentLine
        }
        var curP = 0
        run loop@{
            // curP counts the added tags, and return@loop leaves run once the tag at index
            // position has been added.
            dataList.forEach { s ->
                val tvFilterTagView = UIHelper.inflate(
                    context,
                    com.ralrofen.common.R.layout.item_proile_bottom_type_tag
                )
                val tvOption = tvFilterTagView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)

                tvOption.text = replaceBlankLeaveOne(s, "\t")
                // Matching is case-insensitive, and it highlights the tags the viewer also has.
                if (!isPreview && ("6" == type)) {
                    myDataList.forEach {
                        if (s.equals(it, true)) {
                            tvOption.setBackgroundResource(
                                com.ralrofen.common.R.drawable.shape_profile_bottom_type_same_tag
                            )
                        }
                    }
                }
                if (isPreview) {
                    tvOption.setBackgroundResource(
                        com.ralrofen.common.R.drawable.shape_profile_bottom_type_same_tag
                    )
                }

                flowLayout.addView(tvFilterTagView)
                curP++
                if (curP > position) return@loop
            }
        }
        return isShow
    }

    /**
     * Targets the first item equal to "6". The payload lets the adapter take the partial-bind
     * path.
     */
    fun notifyHobby() {
        getAdapter()?.let { a ->
            val hobbyPosition = a.data.indexOfFirst {
                it == "6"
            }
            a.notifyItemChanged(hobbyPosition, "6")
        }
    }
}
