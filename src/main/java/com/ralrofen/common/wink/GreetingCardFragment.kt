/*
 * Hosts three card-style pages (romantic, modern, vintage) in a pager with a tab indicator, and
 * sends a greeting card to the user passed in the arguments. The fragment registers itself as the
 * card listener on the activity-scoped view model, which reports the edited message and the
 * attached photo ID. The current page index picks the card ID. The send button saves and logs a
 * click counter, then passes the attach ID, card ID and message to the shared greeting-card
 * callback for gold users. All other users go to the upgrade screen.
 */
package com.ralrofen.common.wink

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.shizhefei.view.indicator.FixedIndicatorView

class GreetingCardFragment : BaseFragment(), RomanticCardListener {

    var user: ListUserEntity? = null

    private val greetingCardVp: ViewPager2 by bind(R.id.greeting_card_vp)
    private val tvCancel: TextView by bind(R.id.tv_cancel_greeting_card)
    private val tvSend: TextView by bind(R.id.tv_send_greeting_card)
    private val indicatorView: FixedIndicatorView by bind(R.id.indicatorView)
    private val viewModel : GreetingCardViewModel by activityViewModels()
    /**
     * This same list object is handed to the pager binding in initViewPager and is filled only
     * afterwards by initFragments.
     */
    private val fragments = mutableListOf<BaseFragment>()


    /**
     * Stays empty until romanticCardAttachID is called, and is sent as is.
     */
    private var attachID: String = ""
    /**
     * Empty until the first onPageScrolled call.
     */
    private var cardId: String =""
    var cardMessage: String = ""
    /**
     * The order must match the fragments list: titles at indices 0, 1 and 2 label the romantic,
     * modern and vintage pages.
     */
    private val titleList by lazy {
        arrayListOf(
                string(R.string.romantic),
                string(R.string.modern),
                string(R.string.vintage)
        )
    }
    /**
     * Read once, when the fragment is created. If it is null, cancel and send do nothing beyond
     * their counter logging.
     */
    private var callback: GreetingCardInterface? = WinkInterfaceManager.getInstance().greetingCardInterface
    companion object {
        /**
         * The user goes into the bundle under the key that initView reads back with
         * getSerializable.
         */
        fun newInstance(listUser: ListUserEntity) : GreetingCardFragment {
            val fragment = GreetingCardFragment()
            val bundle: Bundle = bundleOf("PARAM_LIST_USER_ENTITY" to listUser)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_greeting_card

    override fun initView(root: View) {
        // A missing bundle or key leaves user null, and that null is passed on to every child
        // page.
        user = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        viewModel.setCallback(this)
        initViewPager()
        initFragments()
        sendGreetingCard()
        tvCancel.click {
            callback?.cancelSendGreetingCard()
        }

        // The counter persists across launches, and each call to initView counts as one show. For
        // example, a stored 2 becomes 3 and is logged as "3".
        var value = (SharedPreferenceUtil.get("Popup_Card_Show", 0) as Number).toInt()
        value++
        SharedPreferenceUtil.put("Popup_Card_Show", value)
        AnalysisHelper.logEvent("Popup_Card_Show", hashMapOf(
            "Popup_Card_Show" to value.toString()))
    }

    private fun initViewPager() {
        greetingCardVp.bindTitle2Indicator(
            indicatorView, titleList, fragments, childFragmentManager, lifecycle,
            R.color.text_theme,
            R.color.color_d8d8d8,
            R.layout.item_tab_greetng_card_scrollbar,
            15, 15,
            com.ralrofen.libs.R.font.hind_semibold, com.ralrofen.libs.R.font.hind_semibold,
            0, 0, false, null, false, true
        )

        // With three pages, a limit of 2 keeps every page within reach of the current one. All
        // three child fragments therefore stay created while the user swipes.
        greetingCardVp.offscreenPageLimit = 2
        greetingCardVp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {
                indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // During a drag, position is the page on the left. Swiping from page 0 to page 1
                // keeps "10005" until position turns to 1. Settling on page 2 gives "10004".
                cardId =  when (position) {
                    0 -> "10005"
                    1 -> "10006"
                    2 -> "10004"
                    else -> ""
                }
            }
        })

    }

    private fun initFragments() {
        // Clearing first stops a repeated initView from adding a second set of pages.
        fragments.clear()
        fragments.add(RomanticFragment().apply { arguments = bundleOf("PARAM_LIST_USER_ENTITY" to user) })
        fragments.add(ModernFragment().apply { arguments = bundleOf("PARAM_LIST_USER_ENTITY" to user) })
        fragments.add(VintageFragment().apply { arguments = bundleOf("PARAM_LIST_USER_ENTITY" to user) })
    }

    private fun sendGreetingCard() {
        tvSend.click {
            // The click is counted and logged before the gold check, so it is recorded even when
            // the user is sent to upgrade.
            var value = (SharedPreferenceUtil.get("Popup_Card_Send_Click", 0) as Number).toInt()
            value++
            SharedPreferenceUtil.put("Popup_Card_Send_Click", value)
            AnalysisHelper.logEvent("Popup_Card_Send_Click", hashMapOf(
                "Popup_Card_Send_Click" to value.toString()))

            val currentUser = UserManager.getInstance().user
            // A missing user is treated like a non-gold one.
            if (currentUser != null && currentUser.isGold()) {
                callback?.sendGreetingCardSuccess(attachID, cardId, cardMessage.replaceBlankLeaveOne(" "))
            } else {
                goUpgrade(openFrom = "PAY_PaymentPage_Previous_Popup_Car")
            }

        }
    }

    /**
     * Each call overwrites the previous text. Only the latest message is sent.
     */
    override fun onRomanticCardContentChanged(cardContent: String) {
        cardMessage = cardContent
    }

    /**
     * Keeps only the most recent photo ID reported by the card page.
     */
    override fun romanticCardAttachID(cardPhoto: String) {
        this.attachID = cardPhoto
    }
}
