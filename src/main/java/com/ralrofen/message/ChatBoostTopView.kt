/*
 * Custom view on the conversation page that shows boosted users in a horizontal list, with an
 * underlined see-all link. The layout, RecyclerView, adapter and click handlers are all set up
 * once from init. setList then feeds users to the adapter and shows or hides the link.
 */
package com.ralrofen.message

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.adapter.ChatBoostResultAdapter

/**
 * 会话页面展示置顶用户
 */
class ChatBoostTopView @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(mContext, attrs, defStyleAttr) {

    private val tvSeeAll by bind<TextView>(R.id.tvBoostSeeAll)

    private val boostRecyclerView by bind<RecyclerView>(R.id.rv_boost_list)

    private lateinit var chatBoostResultAdapter: ChatBoostResultAdapter

    init {
        initView()
    }

    private fun initView() {
        UIHelper.inflate(context, R.layout.chat_boost_top_view, this)

        // Assigning flags replaces every existing paint flag, so anti-aliasing is switched back on
        // right after.
        tvSeeAll.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvSeeAll.paint.isAntiAlias = true

        tvSeeAll.click {
            ChatBoostTopViewSeeAllClick(it)
        }


        boostRecyclerView.setHasFixedSize(true)
        // 设置 LayoutManager
        val linearLayoutManager = LinearLayoutManager(mContext)
        // Horizontal orientation lays the users out in a single scrolling row. The setHasFixedSize
        // call above tells the RecyclerView that item changes do not alter its own size.
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        boostRecyclerView.layoutManager = linearLayoutManager



        boostRecyclerView.addLinearItemDecoration(
            true,
            10.dp2Px(),
            dividerHasEdges = true,
            dividerHasHeader = true,
        )


        chatBoostResultAdapter = ChatBoostResultAdapter(R.layout.item_top_boost_reult_list)


        // Items are cast to ListUserEntity, so the adapter must hold only that type. A click opens
        // that user's profile with page source "Boost_top".
        chatBoostResultAdapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.data[position] as ListUserEntity
            goProfile(data, pageFrom = "Boost_top");
        }


        boostRecyclerView.adapter = chatBoostResultAdapter
    }

    /**
     * Depends on init having already created the adapter. The see-all link is visible only for
     * more than three users: four users show it, three hide it.
     */
    fun setList(list: List<ListUserEntity>) {
        chatBoostResultAdapter.setList(list)

        tvSeeAll.visible(list.size > 3)
    }
}
