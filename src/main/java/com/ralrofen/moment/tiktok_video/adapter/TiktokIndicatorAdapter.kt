/*
 * Supplies tab titles to an indicator. The list is built once at construction from string
 * resources, with the middle tabs included only when their boolean resource flags are set. getView
 * shows one title per position, and getCount matches the list size.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.shizhefei.view.indicator.Indicator

class TiktokIndicatorAdapter(private val context: Context) : Indicator.IndicatorAdapter() {
    val titleList: MutableList<String> = ArrayList()

    init {
        // Order is fixed: app centre first, then optional blog, luxury and video, then moments and
        // companion; all flags on gives 6 tabs, all off gives 3.
        titleList.add(string(R.string.app_center_title))

        if (boolean(R.bool.app_has_blog)){
            titleList.add(string(R.string.blogs_upper))}
        if (boolean(R.bool.moment_need_luxury_tab)){
            titleList.add(string(com.ralrofen.moment.R.string.label_luxury_title))}
        if (boolean(R.bool.moment_need_video_tab)){
            titleList.add(string(R.string.videos))}
        titleList.add(string(R.string.moments_upper))
        titleList.add(string(R.string.label_companion_tab))

    }

    override fun getCount(): Int {
        return titleList.size
    }



    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        // A recycled view is reused as is; only a missing one is inflated.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_tab_title_fisrt_level, parent, false)
        } else {
            view = convertView
        }
        val textView: TextView = view.findViewById<TextView>(R.id.tvIndicator)
        textView.text = titleList.get(position)
        (parent as LinearLayout).gravity = Gravity.CENTER
        textView.setAllCaps(true)
        return view
    }


}
