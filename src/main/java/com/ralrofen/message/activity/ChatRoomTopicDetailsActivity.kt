/*
 * Shows a single topic chatroom by hosting ChatRoomTopicDetailsFragment and passing it the room
 * data the activity was launched with. initView reads the intent extras into the fields, builds
 * the toolbar, and then attaches the fragment with the same keys as its arguments. The activity
 * relays the toolbar more button to the fragment's edit action and watches touches so it can hide
 * the fragment's input area and the keyboard. setCenterTitle lets the title change later, and a
 * DeleteRoomEvent hides the more button. EventBus registration happens at the start of initView
 * and is undone in onDestroy.
 */
package com.ralrofen.message.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.event.DeleteRoomEvent
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ChatRoomTopicDetailsFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/message/topicDetailActivity")
class ChatRoomTopicDetailsActivity : BaseActivity() {

    lateinit var groupId: String
    lateinit var title: String
    lateinit var ownerId: String
    lateinit var description: String
    lateinit var coverId: String
    private var selfTopicRoom: Boolean = false
    private var topicFragment: ChatRoomTopicDetailsFragment? = null
    private val topicDetailContainer: FragmentContainerView by bind(R.id.chat_room_topic_details_fragment)
    lateinit var centerTextView: TextView
    lateinit var ivRight: ImageView
    override fun getLayoutId(): Int = R.layout.activity_chat_room_details

    override fun initView() {
        registerEventBus()
        // Each missing extra becomes an empty string or false instead of null, so the lateinit
        // fields are always set once initView runs.
        groupId = intent?.extras?.getString("CHAT_ROOM_GROUP_ID", "") ?: ""
        title = intent?.extras?.getString("CHAT_ROOM_GROUP_TITLE", "") ?: ""
        ownerId = intent?.extras?.getString("CHAT_ROOM_TOPIC_OWNER_ID", "") ?: ""
        description = intent?.extras?.getString("CHAT_ROOM_TOPIC_DESCRIPTION", "") ?: ""
        coverId = intent?.extras?.getString("CHAT_ROOM_TOPIC_COVER_ID", "") ?: ""
        selfTopicRoom = intent?.extras?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", false) ?: false
        val selfFirstCreateTopicRoom =
            intent?.extras?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) ?: false

        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        // Removes newline characters, collapses runs of two or more whitespace characters into one
        // space and drops blank lines before deleteSugar; for example "Hi\n  there" becomes "Hi
        // there" and then "Hi there".
        val formatTitle = StringUtils.deleteSugar(title.replace("\\n".toRegex(), "").replace("\\s{2,}".toRegex(), " ")
            .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), ""))

        //女性专属的聊天室标题布局特殊
        if (groupId == string(R.string.women_only_topic_chatroom_id)) {
            // This branch shows a separate title layout and never assigns centerTextView, which is
            // why setCenterTitle checks isInitialized.
            topicDetailContainer.setPadding(0,10.dp.toInt(),0,0)
            getToolbar().center(R.layout.layout_topic_chatroom_women_only_title, false)
        } else {
            centerTextView = getToolbar().center(formatTitle)
        }
        ivRight = getToolbar().right(com.ralrofen.common.R.drawable.icon_more)
        ivRight.click {
            editTopicRoom()
        }

        // Reuses a fragment the FragmentManager already holds in the container, for instance after
        // recreation, and creates and adds a new one only when none is attached;
        // commitNowAllowingStateLoss attaches it synchronously, so topicFragment is usable as soon
        // as initView returns.
        topicFragment = supportFragmentManager.findFragmentById(R.id.chat_room_topic_details_fragment) as? ChatRoomTopicDetailsFragment
            ?: ChatRoomTopicDetailsFragment()
        if (!topicFragment!!.isAdded) supportFragmentManager.beginTransaction().add(R.id.chat_room_topic_details_fragment, topicFragment!!.apply {
            arguments = Bundle().apply {
                putString("CHAT_ROOM_GROUP_ID", groupId)
                putString("CHAT_ROOM_GROUP_TITLE", title)
                putString("CHAT_ROOM_TOPIC_COVER_ID", coverId)
                putString("CHAT_ROOM_TOPIC_DESCRIPTION", description)
                putString("CHAT_ROOM_TOPIC_OWNER_ID", ownerId)
                putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", selfFirstCreateTopicRoom)
                putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", selfTopicRoom)
            }
        }).commitNowAllowingStateLoss()
    }

    private fun editTopicRoom() {
        topicFragment?.editTopicRoom()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            // Acts only on ACTION_DOWN: when the touch lands outside the fragment's layoutInput,
            // the bottom view is hidden and the keyboard is closed 100 ms later through a
            // lifecycle-bound handler. Any exception is logged and the event is still dispatched
            // normally.
            if (ev.isMotionMove() && topicFragment?.layoutInput?.needHideInput(ev) == true) {
                topicFragment?.hideBottomView()
                LifecycleHandler(this).postDelayed({
                    hiddenInputMethod()
                }, 100)
            }
        } catch (e: Exception) {
            LogUtils.eTag(javaClass.name, e.message)
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun MotionEvent?.isMotionMove(): Boolean {
        // True only for a non-null event whose action is ACTION_DOWN.
        return this != null && action == MotionEvent.ACTION_DOWN
    }

    /**
     * 检测是否要隐藏键盘
     */
    private fun View?.needHideInput(event: MotionEvent): Boolean {
        //view 为空时不隐藏键盘
        this ?: return false
        // 获取view在屏幕中的位置
        val location = intArrayOf(0, 0)
        // Compares the view's window position with the event's x and y; the bounds are exclusive,
        // so a touch exactly on an edge counts as outside. Example: a view at left 0 and top 1500,
        // 1080 wide and 200 high, gives true for a touch at y 1400 and false for a touch at y
        // 1600.
        getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        val bottom = top + height
        val right = left + width
        //如果MotionEvent的点击位置不在view内，说明需要隐藏键盘
        return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
    }

    /**
     * Has no effect while the women-only title layout is in use, because centerTextView is then
     * never assigned.
     */
    fun setCenterTitle(title: String) {
        if (::centerTextView.isInitialized) {
            centerTextView.text = title
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteRoomEvent) {
        // Delivered on the main thread; hides the more button so the edit action can no longer be
        // opened for the deleted room.
        ivRight.gone()
    }


    override fun onDestroy() {
        // Pairs with registerEventBus in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
