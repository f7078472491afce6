/*
 * Shows a bottom dialog with two pages, winks and greeting cards, in a ViewPager2 with a tab
 * indicator and two checkable tabs that follow the current page. onCreate sizes the window,
 * registers listeners on the WinkInterfaceManager singleton, builds the fragments and then binds
 * the pager. The fragments report user actions through that manager, and the dialog passes them to
 * the constructor lambdas and closes itself. dismiss clears the manager and removes the fragments
 * from the given FragmentManager. The first time the preference flag is unset, the pager is
 * fake-dragged briefly to hint at the second page.
 */
package com.ralrofen.common.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.CheckedTextView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.wink.GreetingCardFragment
import com.ralrofen.common.wink.GreetingCardInterface
import com.ralrofen.common.wink.PremiumAndNormanWinkFragment
import com.ralrofen.common.wink.PremiumNormanWinkInterface
import com.ralrofen.common.wink.WinkInterfaceManager
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.shizhefei.view.indicator.FixedIndicatorView

/**
 * The optional lambdas are skipped when null, but the dialog still dismisses after those events.
 */
class WinkDialog(
    context: Context,
    private val listUser: ListUserEntity,
    val send: (String) -> Unit,
    val fragmentManager: FragmentManager,
    val lifecycle: Lifecycle,
    private val sendInviteChatroom: ((String, String, String) -> Unit)? = null,
    private val sendGreetingCard: ((String, String, String) -> Unit)? = null
) : Dialog(context, R.style.NotFloatDialog) {
    private val indicatorView:FixedIndicatorView by bind(R.id.indicatorView)
    /**
     * Order must match fragments: index 0 is winks and index 1 is greeting cards.
     */
    private val titleList by lazy {
        mutableListOf<String>().apply {
            add(string(R.string.label_winks))
            add(string(R.string.greeting_cards))
        }
    }
    private lateinit var cbWink: CheckedTextView
    private lateinit var cbGreetingCard: CheckedTextView
    /**
     * Filled by initFragments. The adapter hands out these same instances instead of creating new
     * ones.
     */
    private val fragments = mutableListOf<BaseFragment>()
    private lateinit var vp: ViewPager2


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wink)
        setCanceledOnTouchOutside(true)
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            // For example, a 2000px screen gives a 1700px window, anchored to the bottom and full
            // width.
            it.attributes.height = (ScreenUtil.getScreenHeight() * 0.85).toInt()
        }
        // initFragments must run before initViewPager, because the adapter and the indicator
        // binding read the fragments list.
        registerCallback()
        initView()
        initFragments()
        initViewPager()
    }

    private fun initView() {
        cbWink = findViewById(R.id.cbWink)
        cbGreetingCard = findViewById(R.id.cbGreetingCard)
    }

    private fun initViewPager() {
        vp = findViewById(R.id.vp)
        vp.adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): BaseFragment {
                return fragments[position]
            }
        }
        vp.bindTitle2Indicator(
            indicatorView,
            titleList,
            fragments,
            fragmentManager,
            lifecycle,
            R.color.text_theme,
            R.color.text_theme,
            R.layout.item_tab_title_fisrt_level_with_scrollbar,
            15,
            15,
            com.ralrofen.libs.R.font.hind_semibold,
            com.ralrofen.libs.R.font.hind_semibold,
            boldWhenSelect = true
        )
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // onPageScrolled reports the left page of a drag, so cbWink stays checked until
                // page 1 is fully reached.
                cbWink.isChecked = position == 0
                cbGreetingCard.isChecked = position == 1
                // Forwarded by hand so the indicator tracks drag offsets, not only settled pages.
                indicatorView.onPageScrolled(position,positionOffset,positionOffsetPixels)
            }
        })
        vp.offscreenPageLimit = 1
        // Nudge the pager once so the user notices the greeting card page
        if (!SharedPreferenceUtil.get("KEY_IS_SHOW_GREETING_CARD(user_id)", false)) {
            // Each frame passes the current value to fakeDragBy, not the change since the last
            // frame. The total drag is therefore the sum of all frame values, each between -5 and
            // 0 pixels.
            val anim = ValueAnimator.ofFloat(0f, -5f, 0f)
            anim.duration = 1000
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // If the drag does not start, isFakeDragging stays false, and the update and
                    // end listeners do nothing.
                    vp.beginFakeDrag()
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            anim.addUpdateListener {
                val xPosition = it.animatedValue as Float
                if (vp.isFakeDragging) {
                    vp.fakeDragBy(xPosition)
                }
            }
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Ending the fake drag lets the pager settle on a page.
                override fun onAnimationEnd(animation: Animator) {
                    //结束fakeDrag
                    if (vp.isFakeDragging) {
                        vp.endFakeDrag()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            // Posted so the animation starts after the pager has been laid out.
            vp.post { anim.start() }
            SharedPreferenceUtil.put("KEY_IS_SHOW_GREETING_CARD(user_id)", true)
        }


    }

    private fun initFragments() {
        fragments.clear()
        fragments.add(PremiumAndNormanWinkFragment.newInstance(listUser))
        fragments.add(GreetingCardFragment.newInstance(listUser))
    }

    /**
     * Assigning replaces any listener already stored in the singleton. dismiss disposes it, so the
     * dialog must be recreated to register again.
     */
    private fun registerCallback() {
        WinkInterfaceManager.getInstance()
            .premiumNormanWinkInterface = (object : PremiumNormanWinkInterface {
                override fun onSendWink(id: String) {
                    send.invoke(id)
                    dismiss()
                }

                override fun onSendInviteSuccess(
                    winkMsg: String,
                    roomId: String,
                    roomName: String
                ) {
                    sendInviteChatroom?.invoke(winkMsg, roomId, roomName)
                    dismiss()
                }

                override fun goToSendCard(page: Int) {
                    // page is an offset from the current page, so page 1 on page 0 opens greeting
                    // cards. ViewPager2 clamps targets outside 0..1.
                    vp.setCurrentItem(vp.currentItem + page, true)
                }

                override fun cancelSendWink() {
                    dismiss()
                }

                // A false result leaves the dialog open.
                override fun sendPremiumWink(ret: Boolean) {
                    if (ret) {
                        dismiss()
                    }
                }

            })
        WinkInterfaceManager.getInstance()
            .greetingCardInterface = (object : GreetingCardInterface {
                override fun cancelSendGreetingCard() {
                    dismiss()
                }

                override fun sendGreetingCardSuccess(
                    attachID: String,
                    cardId: String,
                    message: String
                ) {
                    sendGreetingCard?.invoke(attachID, cardId, message)
                    dismiss()
                }

            })
    }

    /**
     * Every callback path closes through here. The fragments are removed in one transaction, and
     * commitAllowingStateLoss avoids failing if the host's state has already been saved.
     */
    override fun dismiss() {
        super.dismiss()
        WinkInterfaceManager.getInstance().dispose()
        fragmentManager.beginTransaction().apply {
            fragments.forEach {
                remove(it)
            }
            commitAllowingStateLoss()
        }
    }

    override fun show() {
        super.show()
        // Logs at error level on each show.
        Flog.e("lifeCycle dialog", "show==" + this::class.java.name)
    }

}
