/*
 * Binds the career story card of a user profile list. It reads the user and the work list held by
 * the owning UserProfileBaseAdapter and fills title, time, company and description from the first
 * work entry only, hiding each field whose source value is empty. A click anywhere on the item
 * opens the career stories route for that user in preview mode. The owning adapter must be a
 * UserProfileBaseAdapter, because convert casts to it on every bind.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import kotlin.text.replace
import kotlin.text.split

class UserProfileCareerStoryProvider : BaseItemProvider<Any>() {

    /**
     * Items of view type 22 are routed to this provider.
     */
    override val itemViewType get() = "22".toInt()

    override val layoutId get() = R.layout.item_profile_career_story

    override fun onViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onViewHolderCreated(viewHolder, viewType)
        // Runs once per created holder, not on every bind, so the end image is attached to the
        // label a single time.
        viewHolder.getView<TextView>(R.id.tv_label_career)
            .addEndImage(com.ralrofen.common.R.drawable.icon_new_tip, show = true)
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val vitaeList = (getAdapter() as UserProfileBaseAdapter).vitaeWorkList
        val tvTitle = helper.getView<TextView>(R.id.storyTitle)
        val tvTime = helper.getView<TextView>(R.id.storyTime)
        val storyCompanyName = helper.getView<TextView>(R.id.storyCompanyName)
        val etContent = helper.getView<ExpandableTextView>(R.id.storyContent)
        // Only the first entry is shown. An empty list hides all four fields so a recycled holder
        // does not keep text from an earlier user.
        if (vitaeList.size > 0) {
            val entity = vitaeList[0]
            tvTitle.visible(!entity.jobName.isNullOrEmpty())
            tvTime.visible(!entity.jobStartDate.isNullOrEmpty())
            storyCompanyName.visible(!entity.companyName.isNullOrEmpty())
            etContent.visible(!entity.jobDescription.isNullOrEmpty())
            //show data
            val timeStr = dealTimeStr(entity.jobStartDate) + " - " + dealTimeStr(entity.jobEndDate)
            tvTitle.text = "Title: ${entity.jobName}"
            tvTime.text = "Time: $timeStr"
            storyCompanyName.text = "Company: ${entity.companyName}"
            val content = entity.jobDescription?.cleanString() ?: ""
            etContent.setOriginalText("Description: $content")
            etContent.visible(!entity.jobDescription.isNullOrEmpty())
        } else {//gone
            tvTitle.gone()
            tvTime.gone()
            storyCompanyName.gone()
            etContent.gone()
        }
        // The listener is set again on each bind, so it uses the user of the latest bind.
        helper.itemView.click {
            //CareerStories经历列表
            go("/tabAppCenter/my_career_stories") {
                withString("profile_user_id", user.userId)
                withBoolean("Preview", true)
            }
        }
    }

    /**
     * Keeps only the text before the first "-" or "/" within the first seven characters:
     * "2019-05-12" becomes "2019/05" and then "2019". Null or empty input gives an empty string.
     * split returns at least one piece, so getOrNull never yields null here.
     */
    private fun dealTimeStr(str: String?): String {
        if (str.isNullOrEmpty()) return ""
        var newStr = str.replace("-", "/")
        if (newStr.length > 7) {
            newStr = newStr.substring(0, 7)
        }
        return newStr.split("/").getOrNull(0).toString()
    }

}
