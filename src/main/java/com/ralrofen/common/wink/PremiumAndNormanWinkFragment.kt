/*
 * Hosts three child lists (premium, customized and basic winks) in one container and switches
 * between them with three tab labels. On the first call, switchFragmentAndTab adds all three
 * children in one transaction and commits it at once. It then posts a second call that shows the
 * chosen child and hides the other two. Later tab clicks reuse the same instances and only toggle
 * their visibility, so no child is replaced. updateTab then recolors the labels to mark the
 * selected tab, using the same index mapping.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color

class PremiumAndNormanWinkFragment : BaseFragment() {

    /**
     * Read from the arguments in initView before the first switch. It must be non-null by then,
     * because the premium child is built from its userId.
     */
    private var userEntity: ListUserEntity? = null
    /**
     * These three are created lazily, once each, by switchFragmentAndTab. Null means the child has
     * not yet been added to childFragmentManager.
     */
    private var premiumWinkFragment: Fragment? = null
    private var customizedWinkFragment: Fragment? = null
    private var winkFragment: Fragment? = null

    private val tabPremiumWink: CustomUnderlineTextView by bind(R.id.tv_tab_premium_wink)
    private val tabCustomizedWink: CustomUnderlineTextView by bind(R.id.tv_tab_customized)
    private val tabBasicWink: CustomUnderlineTextView by bind(R.id.tv_tab_basic)
    private val ivNewTip: ImageView by bind(R.id.iv_new_tip)

    val callback = WinkInterfaceManager.getInstance().premiumNormanWinkInterface
    override fun getLayoutResId(): Int = R.layout.fragment_premium_and_normal_wink

    override fun initView(root: View) {
        userEntity = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        switchFragmentAndTab(0, isInit = true)

        tabBasicWink.keepOriginTextSize(15f)
        tabCustomizedWink.keepOriginTextSize(15f)
        tabPremiumWink.keepOriginTextSize(15f)

        // The new-tip image and the premium label both select tab 0.
        listOf<View>(tabPremiumWink, ivNewTip).clicks {
            switchFragmentAndTab(0)
        }
        tabCustomizedWink.click {
            switchFragmentAndTab(1)
        }
        tabBasicWink.click {
            switchFragmentAndTab(2)
        }
    }

    private fun switchFragmentAndTab(index: Int, isInit: Boolean = false) {
        // Returns early when the fragment is not attached, since childFragmentManager and view
        // need an attached fragment. A late click then does nothing.
        if (!this@PremiumAndNormanWinkFragment.isAdded) {
            return
        }
        // One transaction collects both the adds and the show/hide steps, so they commit together.
        val ft = childFragmentManager.beginTransaction()
        //PremiumWinkFragment
        if (premiumWinkFragment == null) {
            premiumWinkFragment = PremiumWinkFragment.newInstance(userEntity!!.userId)
            premiumWinkFragment?.let {
                ft.add(R.id.fragment_premium_wink_and_normal, it)
            }
        }

        //CustomizedWink
        if (customizedWinkFragment == null) {
            customizedWinkFragment = WinkCustomizedFragment()
            customizedWinkFragment?.let {
                ft.add(R.id.fragment_premium_wink_and_normal, it)
            }
        }

        //Wink
        if (winkFragment == null) {
            // Gets the same argument key as this fragment, so it receives the whole user entity
            // rather than only the id.
            winkFragment = com.ralrofen.common.wink.WinkFragment().apply {
                arguments = bundleOf(
                    "PARAM_LIST_USER_ENTITY" to this@PremiumAndNormanWinkFragment.userEntity
                )
            }
            winkFragment?.let {
                ft.add(R.id.fragment_premium_wink_and_normal, it)
            }
        }

        // On first call only add the fragments, then switch to the tab in a posted step
        if (isInit) {
            // Committed immediately so that all three children exist when the posted call runs.
            // That call has isInit false, finds no null child, and so only shows one child and
            // hides the rest.
            ft.commitNowAllowingStateLoss()
            view?.post {
                switchFragmentAndTab(index)
                updateTab(index)
            }
            return
        }

        // Index 0 is premium and 1 is customized. Any other value, such as 2 or 5, shows the basic
        // list.
        when (index) {
            0 -> {
                ft.show(premiumWinkFragment!!)
                ft.hide(winkFragment!!)
                ft.hide(customizedWinkFragment!!)

                // Only the premium tab logs an analytics event.
                AnalysisHelper.logEvent("premium_wink_list_tab_click}")
            }
            1 -> {
                ft.show(customizedWinkFragment!!)
                ft.hide(premiumWinkFragment!!)
                ft.hide(winkFragment!!)
            }
            else -> {
                ft.show(winkFragment!!)
                ft.hide(premiumWinkFragment!!)
                ft.hide(customizedWinkFragment!!)
            }
        }

        ft.commitNowAllowingStateLoss()
        // The labels are recolored only after the visibility change has been committed.
        updateTab(index)
    }

    /**
     * Clears the underline color on all three labels every time. It then gives the selected label
     * the theme text color and the other two the gray color.
     */
    private fun updateTab(cruTab: Int = 0) {
        tabPremiumWink.lineColor = color(R.color.transparent)
        tabBasicWink.lineColor = color(R.color.transparent)
        tabCustomizedWink.lineColor = color(R.color.transparent)
        when (cruTab) {
            0 -> {
                tabPremiumWink.setTextColor(color(R.color.text_theme))
                tabCustomizedWink.setTextColor(color(R.color.color_d8d8d8))
                tabBasicWink.setTextColor(color(R.color.color_d8d8d8))
            }
            1 -> {
                tabPremiumWink.setTextColor(color(R.color.color_d8d8d8))
                tabCustomizedWink.setTextColor(color(R.color.text_theme))
                tabBasicWink.setTextColor(color(R.color.color_d8d8d8))
            }
            else -> {
                tabPremiumWink.setTextColor(color(R.color.color_d8d8d8))
                tabCustomizedWink.setTextColor(color(R.color.color_d8d8d8))
                tabBasicWink.setTextColor(color(R.color.text_theme))
            }
        }
    }

    companion object {

        /**
         * The key must match the one initView reads back.
         */
        fun newInstance(listUser: ListUserEntity): PremiumAndNormanWinkFragment =
            PremiumAndNormanWinkFragment().apply {
                arguments = bundleOf(
                    "PARAM_LIST_USER_ENTITY" to listUser,
                )
            }
    }
}
