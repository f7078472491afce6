/*
 * Shows a selectable list of wink messages above a collapsible list of the user's topic chat
 * rooms, and passes each tap to a callback taken from the parent fragment. initView reads that
 * callback and the target user from the arguments, then fills the room list and sets up both lists
 * and the expand arrow. It also counts each showing in shared preferences and logs that count. The
 * room adapter is an inner class and sizes itself from the fragment's myTopicChatRoomList, so that
 * list and the expand flag together decide how many rows appear.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.MyTopicChatRoomsManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class WinkFragment : BaseFragment() {

    companion object {
        /**
         * Number of room rows shown while collapsed; getDefItemCount caps the list at this only
         * when more rooms exist.
         */
        private const val CHATROOM_MAX_COUNT = 1
    }

    /**
     * Stays null unless the parent is a PremiumAndNormanWinkFragment, and then both wink and
     * invite taps send nothing.
     */
    private var callback: PremiumNormanWinkInterface? = null
    private var chatRoomIsExpand = false
    private var user: ListUserEntity? = null
    private val recycler: RecyclerView by bind(R.id.recycler_wink_dialog)
    private val rvList: RecyclerView by bind(R.id.rvList)
    private val ivMoreChatRoom: ImageView by bind(R.id.iv_more_chatroom)
    private val flCustomChatRoom: View by bind(R.id.flCustomChatRoom)
    private var customWinkAdapter = CustomWinkAdapter()
    private var inviteAdapter = WinkInviteChatroomAdapter()

    /**
     * Adapter position of the highlighted wink, or -1 before any tap; convert compares each row's
     * position to it to choose the typeface.
     */
    private var selectedItem = -1
    /**
     * Copy of the cached wink items taken when the fragment is constructed; winkItemFilter removes
     * entries from this same list in place.
     */
    private val winkList = mutableListOf<WinkEntity>().apply {
        addAll(ItemsCacheManager.getInstance().getWinkItems())
    }

    private var adapter = Adapter()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wink
    }

    override fun initView(root: View) {
        // requireParentFragment throws IllegalStateException if this fragment is not hosted as a
        // child fragment.
        requireParentFragment().let {
            if (it is PremiumAndNormanWinkFragment) {
                callback = it.callback
            }
        }

        user = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        myTopicChatRoomList.addAll(MyTopicChatRoomsManager.getInstance().getMyTopicChatRoomList())
        // These setup calls come after myTopicChatRoomList is filled, because initList and
        // initMoreChatRoom read its size to decide visibility.
        initWinkList()
        initList()
        initMoreChatRoom()

        if (boolean__2(R.bool.need_chat_room_topics)) {
            MyTopicChatRoomsManager.getInstance().getMyTopicChatRoomList(this)
        }
        // The stored counter is read as a Number and increased before logging; a stored 4 is saved
        // back as 5 and logged as "5".
        val counts = (SharedPreferenceUtil.get("Popup_Wink_Show", 0) as Number).toInt()
        SharedPreferenceUtil.put("Popup_Wink_Show", counts + 1)
        AnalysisHelper.logEvent(
            "Popup_Wink_Show",
            hashMapOf("Popup_Wink_Show" to "${counts + 1}")
        )

    }


    private var myTopicChatRoomList = mutableListOf<ChatRoomTopicListEntity>()

    private fun initWinkList() {
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        adapter.setList(winkItemFilter(winkList))
        // The old row is redrawn first so that it loses its highlight; with row 2 selected,
        // tapping row 5 redraws rows 2 and 5, and only row 5 gets the selected font.
        adapter.setOnItemClickListener { _, _, position ->
            if (selectedItem != -1) adapter.notifyItemChanged(selectedItem)
            selectedItem = position
            adapter.notifyItemChanged(position)
            callback?.onSendWink(adapter.data[selectedItem].id)
        }
    }


    private fun initList() {
        rvList.layoutManager = LinearLayoutManager(rvList.context)
        rvList.adapter = inviteAdapter
        inviteAdapter.setList(MyTopicChatRoomsManager.getInstance().getMyTopicChatRoomList())
        flCustomChatRoom.visible(myTopicChatRoomList.isNotEmpty())
    }

    private fun initMoreChatRoom() {
        // The arrow appears only when there are more rooms than the single collapsed row can show.
        ivMoreChatRoom.visible(myTopicChatRoomList.size > 1)
        ivMoreChatRoom.click {
            chatRoomIsExpand = !chatRoomIsExpand
            viewMoreChange()
        }
    }

    /**
     * The adapter is fully refreshed because switching isShowAll changes the item count, not just
     * the row contents.
     */
    private fun viewMoreChange() {
        ivMoreChatRoom.visible(myTopicChatRoomList.size > 1)
        ivMoreChatRoom.setImageResource(
            if (chatRoomIsExpand) R.drawable.icon_choose_chatroom_arrow_up else
                R.drawable.icon_choose_chatroom_arrow_down
        )
        inviteAdapter.setIsShowAll(chatRoomIsExpand)
        inviteAdapter.notifyDataSetChanged()
    }

    /**
     * With a null user the list is returned unchanged. Otherwise, entries are removed by id
     * according to the verification fields, and every custom-type entry is removed. For example,
     * verified 1, verifiedIncome 0 and income 10 with the flag set removes ids "1" and "22".
     */
    private fun winkItemFilter(winkItemList: MutableList<WinkEntity>): MutableList<WinkEntity> {
        user?.let { user ->
            if (user.verified == 1) {
                winkItemList.removeAll { winkEntity -> winkEntity.id == "1" }
            }
            if (user.verifiedIncome == 1) {
                winkItemList.removeAll { winkEntity -> winkEntity.id == "9" }
                winkItemList.removeAll { winkEntity -> winkEntity.id == "22" }
            } else if (user.income < 23 && boolean__4(R.bool.wink_income_verify_message)) {
                winkItemList.removeAll { winkEntity -> winkEntity.id == "22" }
            }

            winkItemList.removeAll {
                it.isCustomType() == 1
            }
        }

        return winkItemList
    }

    /**
     * 发送主题聊天室消息
     */
    private fun sendTopicMsgByHttp(item: ChatRoomTopicListEntity) {
        callback?.onSendInviteSuccess(
            string(R.string.label_invite_join_chat_room).format(item.title),
            item.roomId, item.title
        )
    }

    private inner class Adapter : BaseQuickAdapter<WinkEntity, BaseViewHolder>(R.layout.item_wink_dialog) {

        override fun convert(holder: BaseViewHolder, item: WinkEntity) {
            // Both fonts are loaded again on every bind; the selected row uses font and all other
            // rows use fontM.
            val fontM = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
            val font = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.hind_medium)
            holder.getView<TextView>(R.id.tv).apply {
                text = item.descr
                typeface = if (selectedItem == holder.bindingAdapterPosition) font else fontM
            }

        }
    }

    inner class WinkInviteChatroomAdapter : BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder>(
        R.layout.item_wink_invite_chatroom
    ) {

        private var isShowAll = false

        fun setIsShowAll(isShowAll: Boolean) {
            this.isShowAll = isShowAll
        }

        /**
         * With 3 rooms this gives 1 row collapsed and 3 rows expanded; with 0 or 1 room it always
         * gives the list size.
         */
        override fun getDefItemCount(): Int {
            return if (myTopicChatRoomList.size > CHATROOM_MAX_COUNT) {
                if (isShowAll) myTopicChatRoomList.size else CHATROOM_MAX_COUNT
            } else {
                myTopicChatRoomList.size
            }
        }

        override fun convert(holder: BaseViewHolder, item: ChatRoomTopicListEntity) {
            holder.getView<TextView>(R.id.tvContent).apply {
                // The text is the invite label followed by the room title in quotes and upper
                // case, with the title in the theme colour.
                buildSpannableString {
                    addText(string(R.string.label_profile_invite_chatroom), true)
                    addText(
                        "\"${item.title.uppercase()}\"", true
                    ) {
                        config(
                            this@WinkFragment.color(R.color.text_theme),
                            false,
                            true
                        )
                    }
                }
                // The whole text view is the tap target, and a tap sends the invite for that row's
                // room.
                click {
                    sendTopicMsgByHttp(item)
                }
            }
        }
    }
}
