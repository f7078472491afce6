/*
 * Hosts a ReverseMatchFragment in the container and wires the toolbar to it. The title scrolls the
 * list to the top. Two right-hand icons open the fragment's filter and sort popups, each anchored
 * at the icon's on-screen position. The fragment is added only when it is not already attached.
 */
package com.ralrofen.discover.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.discover.R
import com.ralrofen.discover.fragment.ReverseMatchFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

@Route(path = "/discover/reverseMatches")
class ReverseMatchesActivity : BaseActivity() {
    /**
     * An existing fragment in the container, such as one restored by the fragment manager, is
     * reused; otherwise a new one is created.
     */
    private val reverseMatchFragment: ReverseMatchFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? ReverseMatchFragment
            ?: ReverseMatchFragment()
    }
    private lateinit var rightLayout: View

    override fun getLayoutId(): Int = R.layout.activity_reverse_match

    override fun initView() {
        toolbar.center(
            string(R.string.title_reverse_matches),
            com.ralrofen.common.R.color.text_theme
        ).click { reverseMatchFragment.goToTop() }
        rightLayout = LayoutInflater.from(toolbar.context)
            .inflate(R.layout.layout_reverse_menu, null, false)
        toolbar.right(rightLayout)
        rightLayout.findViewById<ImageView>(R.id.iv_filter).click {
            // getLocationOnScreen fills this two-element array with the icon's x and y, which the
            // popup uses to position itself.
            val location = intArrayOf(0, 0)
            it.getLocationOnScreen(location)
            reverseMatchFragment.showOptionPop(it, location)
        }
        rightLayout.findViewById<ImageView>(R.id.iv_filter_sort).click {
            val location = intArrayOf(0, 0)
            it.getLocationOnScreen(location)
            reverseMatchFragment.showSortPop(it, location)
        }
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // The isAdded check stops a second copy being added when the fragment was found already in
        // the container.
        if (!reverseMatchFragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.container, reverseMatchFragment).commit()
    }
}
