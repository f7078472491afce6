package com.ralrofen.profile.fragment

import android.graphics.PointF
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.visibleViews
import com.ralrofen.profile.ProfileTopViewCallback

class ProfileFragment : BaseFragment() {

    internal val lifecycleHandler by lazy {
        LifecycleHandler(this)
    }

    internal var userId: String? = null
    internal var userEntity: UserEntity? = null
    private var listUserEntity: ListUserEntity? = null
    private var isPreview = false
    private var profileTopViewCallback: ProfileTopViewCallback? = null
    private var photoLayoutManager: LinearLayoutManager? = null
    private var userInfoLayoutManager: LinearLayoutManager? = null
    private var matchedExpired: Boolean = false

    /**
     * -1 means the photo list has no photo of that kind.
     */
    private var firstIndexOfPrivate = -1
    private var firstIndexOfLuxury = -1
    private var firstIndexOfPet = -1

    internal var scrollHideActionBtn = false
    private val pagerSnapHelper = PagerSnapHelper()

    // Brings the action buttons back once scrolling has stopped
    private val timeCountDownTimer by lazy {
        // Interval equals duration, so only onFinish does any work.
        object : CountDownTimer(1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                scrollHideActionBtn = false
                ivWink.animate().translationY(0F)
                ivLike.animate().translationY(0F)
                imgMsg.animate().translationY(0F)
            }
        }
    }

    private fun initRecycler() {
        photoLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false).apply {
            initialPrefetchItemCount = 4
        }
        this.photoRecycler.apply {
            adapter = userPhotoAdapter
            layoutManager = photoLayoutManager
            pagerSnapHelper.attachToRecyclerView(this)
            setHasFixedSize(true)
            setItemViewCacheSize(4)
        }

        userPhotoAdapter.setAnimationEnable(false)
        this.photoRecycler.itemAnimator = null
        val smoothScroller = object : LinearSmoothScroller(this.photoRecycler.context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // The scroller serves infoRecycler, so the direction comes from the info list's
                // layout manager, not the photo one.
                return userInfoLayoutManager?.computeScrollVectorForPosition(targetPosition)
            }

            // Returns milliseconds per pixel. At density 3 this is about 0.0033 ms/px, so a 3000
            // px jump to the top takes roughly 10 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                //该值越小，滑动的越快
                return 0.01f / displayMetrics.density
            }
        }

        userInfoLayoutManager = object : LinearLayoutManager(requireContext()) {
            override fun smoothScrollToPosition(
                recyclerView: RecyclerView,
                state: RecyclerView.State?,
                position: Int
            ) {
                // Every smoothScrollToPosition call on infoRecycler, including scrollToTop, goes
                // through the fast scroller above instead of the default speed.
                smoothScroller.targetPosition = position
                startSmoothScroll(smoothScroller)
            }
        }
        this.infoRecycler.apply {
            adapter = userAdapter
            layoutManager = userInfoLayoutManager
        }
        // Preview mode does not forward content scrolls to the top view.
        if (!isPreview) {
            this.infoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    profileTopViewCallback?.onProfileContentScroll(dx, dy)
                }
            })
        }

        this.photoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The snapped page is read on every state change, not only on idle, so the index
                // label follows the swipe.
                val snapView: View? = pagerSnapHelper.findSnapView(photoLayoutManager)
                if (snapView != null) {
                    val position: Int = photoLayoutManager?.getPosition(snapView) ?: 0
                    Flog.e("=photoScrollIndex===photoRecycler=${position}")
                    photoScrollIndex(position)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        this.infoRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                actionBtnScrollAnim(newState)
            }
        })
    }


    /**
     * The flag makes the buttons slide away once per scroll, even though DRAGGING is followed by
     * SETTLING.
     */
    private fun actionBtnScrollAnim(newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                //滑动完成
                if (!scrollHideActionBtn) return
                // The buttons only come back after one second of idle, through the timer's
                // onFinish.
                timeCountDownTimer.start()
            }
            RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                if (scrollHideActionBtn) return
                scrollHideActionBtn = true
                ivWink.animate().translationY(100F)
                ivLike.animate().translationY(100F)
                imgMsg.animate().translationY(100F)
            }
        }
    }

    fun scrollToTop() {
        infoRecycler.smoothScrollToPosition(0)
    }

    private fun photoScrollIndex(position: Int) {
        if (photoLayoutManager == null) return
        // A snap position can be one past the data, e.g. size 5 and position 5 gives index 4.
        val index =
            if (userPhotoAdapter.data.size > position) position else position - 1
        if (index in 0 until userPhotoAdapter.data.size) {
            initTopPhotoMenu(index, userPhotoAdapter.data)
        }
        // With no real photos the counter shows 0, whatever the snapped index.
        if (userPhotoAdapter.getTruePhotosCount() == 0) {
            setPositionText(0)
        } else {
            setPositionText(index)
            if (boolean__2(R.bool.has_custom_album)) {
                when (userPhotoAdapter.data[position].type) {
                    1001 -> {
                        userAdapter.updateProfilePhotoSection(1)
                    }
                    1002 -> {
                        userAdapter.updateProfilePhotoSection(2)
                    }
                    1003 -> {
                        userAdapter.updateProfilePhotoSection(5)
                    }
                    1008 -> {
                        val albumId = userPhotoAdapter.data[position].albumId
                        userAdapter.updateProfilePhotoSection(15, albumId)
                    }
                    1007 -> {
                        userAdapter.updateProfilePhotoSection(12)
                    }
                }
            } else {
                // Which section wins depends on the check order, because an index can pass several
                // thresholds. With private at 3, pet at 5 and index 6, this branch picks 2 while
                // the later branches pick 12.
                when {
                    userEntity?.privateAlbumStatus != 1 && !isPreview -> {
                        when {
                            firstIndexOfPrivate != -1 && index >= firstIndexOfPrivate -> {
                                userAdapter.updateProfilePhotoSection(2)
                            }
                            firstIndexOfPet != -1 && index >= firstIndexOfPet -> {
                                userAdapter.updateProfilePhotoSection(12)
                            }
                            firstIndexOfLuxury != -1 && index >= firstIndexOfLuxury -> {
                                userAdapter.updateProfilePhotoSection(5)
                            }
                            else -> {
                                userAdapter.updateProfilePhotoSection(1)
                            }
                        }
                    }
                    firstIndexOfPet != -1 && index >= firstIndexOfPet -> {
                        userAdapter.updateProfilePhotoSection(12)
                    }
                    firstIndexOfLuxury != -1 && index >= firstIndexOfLuxury -> {
                        userAdapter.updateProfilePhotoSection(5)
                    }
                    firstIndexOfPrivate != -1 && index >= firstIndexOfPrivate -> {
                        userAdapter.updateProfilePhotoSection(2)
                    }
                    else -> {
                        userAdapter.updateProfilePhotoSection(1)
                    }
                }
            }

            // Types 1004 and 1005 send section 1000 after the section chosen above, so this call
            // is always the last one made.
            if (position >= userPhotoAdapter.data.size) return
            when (userPhotoAdapter.data[position].type) {
                1004, 1005 -> {
                    userAdapter.updateProfilePhotoSection(1000)
                }
            }
        }
    }

    private fun initTopPhotoMenu(position: Int, list: List<PhotoEntity>) {
        var isPet = false
        // An out-of-range position still reaches the callback, with isPet false.
        if (list.isNotEmpty() && position < list.size) {
            val photo = list[position]
            when (photo.type) {
                1002 -> {

                }
                1004 -> {
                }
                1005 -> {
                    isPet = true
                }
            }
        }
        profileTopViewCallback?.onTopPhotoScroll(position, isPet)
    }


    private fun loadActionButton(hideAll: Boolean = false) {
        val userId = UserManager.getInstance().user?.userId
        // If no one is logged in and the ids are not loaded yet, null == null makes this true, so
        // every action button is hidden.
        val sameId = userEntity?.userId == userId || this.userId == userId
        if (sameId || userEntity?.isBlocked == true) {
            visibleViews(
                false,
                imgMsg,
                ivWink,
                ivLike,
                btnRematch,
                csMatchedExpired
            )
            return
        }

        if (hideAll) {
            visibleViews(
                false,
                imgMsg,
                ivWink,
                ivLike,
                btnRematch,
                csMatchedExpired
            )
            return
        }
        // Hidden when either entity marks the profile hidden or the listed user has blocked the
        // viewer.
        val hidden =
            listUserEntity?.isHideProfile == true || userEntity?.isHideProfile == true || listUserEntity?.isBlockedMe == true
        btnRematch.visible(matchedExpired && !hidden)
        csMatchedExpired.visible(matchedExpired && !hidden)

        llIceBreak.gone()
        // A null userEntity or an unknown liked state hides Like, because only an exact 0 shows
        // it.
        ivLike.visible(userEntity?.liked == 0 && !isPreview && !matchedExpired)
        ivWink.visible(!isPreview && !matchedExpired)
        imgMsg.visible(!isPreview && !matchedExpired)
        setMessageSize()
        setActionBtnAnim(ivLike)
        setActionBtnAnim(ivWink)
        // Message button animation starts 100 ms after the other two so the buttons move one after
        // another.
        lifecycleHandler.postDelayed({
            setActionBtnAnim(imgMsg)
        }, 100)
    }

    private fun setMessageSize() {
        // Posted so imgMsg has its measured height. Before layout the height is 0, which would
        // give zero padding. With a height of 100 px, Like gets 27 px and Wink gets 17 px.
        ivLike.post {
            ivLike.setPadding(
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt(),
                (0.27 * imgMsg.height).toInt()
            )
            ivWink.setPadding(
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt(),
                (0.17 * imgMsg.height).toInt()
            )
            ivLike.setImageResource(R.drawable.icon_profile_like)
            ivWink.setImageResource(R.drawable.icon_profile_wink)
        }
    }

    private fun showNormal() {
        photoRecycler.visibility = View.VISIBLE
        infoRecycler.visibility = View.VISIBLE
        tvOnline.visibility = View.VISIBLE

        hideView.visibility = View.GONE
        unlockLyt.visibility = View.GONE
        val user = UserManager.getInstance().user
        // More actions are offered only to a logged-in viewer looking at someone else.
        userModel.canMoreAction.value = user != null && this.userId != user.userId
    }

    private fun showBlockView() {
        photoRecycler.visibility = View.VISIBLE
        infoRecycler.visibility = View.VISIBLE

        hideView.visibility = View.GONE
        unlockLyt.visibility = View.VISIBLE
        val user = UserManager.getInstance().user
        userModel.canMoreAction.value = user != null && this.userId != user.userId
    }

    private fun showHidden(type: Int) {
        // Action buttons are hidden first, so none stay visible over the hidden state.
        loadActionButton(true)
        photoRecycler.visibility = View.GONE
        infoRecycler.visibility = View.GONE
        photoNum.visibility = View.GONE

        llPhotoMum.visibility = View.GONE
        hideView.visibility = View.VISIBLE
        unlockLyt.visibility = View.GONE

        tvAbnormalStateDescribe.setText(
            when (type) {
                1 -> R.string.the_user_has_blocked_you
                2 -> R.string.you_blocked_this_user
                else -> R.string.profile_hidden_tips_send_message
            }
        )
        val user = UserManager.getInstance().user
        // More actions stay available only when the viewer blocked this user (type 2).
        userModel.canMoreAction.value = type == 2 && user != null && this.userId != user.userId
    }

    private fun userInfoIsEmpty(): Boolean {
        // "-1" counts as no user, the same as a null or empty id.
        return userEntity?.userId.isNullOrEmpty() || userEntity?.userId == "-1"
    }
}
