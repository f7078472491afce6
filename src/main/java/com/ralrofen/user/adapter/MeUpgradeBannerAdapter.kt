/*
 * Builds each page in code, as a vertical LinearLayout holding a title and a text, and fills it
 * according to the bean's type. Types 1 and 2 read counts from BadgeManager's badge LiveData at
 * bind time, so a count changes only when the page is bound again. Every other type uses the
 * bean's own title and content. A tap anywhere on the page calls onUpgradeClick.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.extend.string
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.youth.banner.adapter.BannerAdapter

/**
 * Pages of the Me tab's upgrade carousel: a feature's title and text (type 3), how many people
 * liked (type 1) or visited (type 2) the user, or the half-price offer (type 4). A tap on a page
 * runs onUpgradeClick.
 */
class MeUpgradeBannerAdapter(
    private val context: Context,
    beans: List<MeUpgradeBannerBean>,
    private val onUpgradeClick: () -> Unit,
    private val lifecycleOwner: LifecycleOwner
) : BannerAdapter<MeUpgradeBannerBean, MeUpgradeBannerAdapter.Holder>(beans) {

    class Holder(val root: LinearLayout, val title: TextView, val content: TextView) : RecyclerView.ViewHolder(root)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * Horizontal padding is 16 dp and vertical padding half of that: at density 2.5, 40 px on
         * the sides and 20 px top and bottom.
         */
        val pad = (16 * parent.resources.displayMetrics.density).toInt()
        val title = TextView(context).apply {
            textSize = 17f
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
        }
        val content = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad / 2, pad, pad / 2)
            // Banner pages sit in a ViewPager2, which requires each page to fill it.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(title)
            addView(content)
        }
        return Holder(root, title, content)
    }

    override fun onBindView(holder: Holder, data: MeUpgradeBannerBean, position: Int, size: Int) {
        // Read once per bind; it is null before any badge data arrives, and then the counts show
        // as 0.
        val badge = BadgeManager.getInstance().badgeLiveData.value
        when (data.type) {
            1 -> {
                // The count fills the title's format string, so likedMe 12 puts 12 into the title.
                holder.title.text = string(R.string.me_banner_liked_me_title, badge?.likedMe ?: 0)
                holder.content.text = string(R.string.me_banner_liked_me_content)
            }
            2 -> {
                holder.title.text = string(R.string.me_banner_visited_me_title, badge?.visitedMe ?: 0)
                holder.content.text = string(R.string.me_banner_visited_me_content)
            }
            4 -> {
                holder.title.text = string(R.string.me_banner_half_price_title)
                holder.content.text = string(R.string.me_banner_half_price_content)
            }
            else -> {
                holder.title.text = data.title
                holder.content.text = data.content
            }
        }
        // Setting the listener on every bind replaces the one left on a recycled page.
        holder.root.setOnClickListener { onUpgradeClick() }
    }
}
