/*
 * Shows a card with the first work-history entry fetched for userId, but only when the app_centers
 * integer array contains 17. init hides the card, inflates its layout and reveals it if 17 is
 * listed, and a tap routes to the career stories page. Each time the window becomes visible and 17
 * is still present, requestData fetches the entries and bindView fills or clears the fields.
 * userId should be set before the window becomes visible.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.visible

/**
 *
 * @Description: 卡片
 *
 */
class MyCareerStoriesCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {


    private val storyTipTv by bind<TextView>(R.id.storyTipTv)
    private val storyTitle by bind<TextView>(R.id.storyTitle)
    private val storyTime by bind<TextView>(R.id.storyTime)
    private val storyCompanyName by bind<TextView>(R.id.storyCompanyName)
    private val storyContent by bind<ExpandableTextView>(R.id.storyContent)

    /**
     * Passed unchanged to getVitaeInfo; it may be null or empty.
     */
    var userId: String? = ""

    init {
        // The card is hidden by default, and only the app_centers check below reveals it.
        this.gone()
        inflate(context, R.layout.layout_my_career_stories_card_view, this)
        this.click {
            // runCatching swallows any failure thrown by the route call, so a tap never crashes
            // the view.
            runCatching {
                go("/tabAppCenter/my_career_stories", onArrival = { })
            }
        }
        storyTipTv.addEndImage(R.drawable.icon_new_tip, null, true)
        // app center 17 enables this card
        for (i in intArray(R.array.app_centers)) {
            if (i == 17) {
                this.visible()
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The resource is read again on every visibility change rather than cached.
        val listCached = intArray(R.array.app_centers).any { it == 17 }
        if (listCached && visibility == VISIBLE) {
            requestData()
        }
    }

    private fun requestData() {
        // Only the first entry of the result is used; an empty list gives null, which clears the
        // card.
        ApiService.getApi().getVitaeInfo(userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, onSuccess = {
                bindView(it.firstOrNull())
            }))
    }

    private fun bindView(data: VitaeWorkEntity? = null) {
        // In the null case the title, time and company are hidden and the content is emptied, but
        // the content view's visibility is left unchanged.
        if (data == null) {
            storyTitle.gone()
            storyTime.gone()
            storyCompanyName.gone()
            storyContent.setOriginalText("")
            return
        }
        // Each field is hidden when its source value is null or empty, but its text is still set
        // below.
        storyTitle.visible(data.jobName.isNullOrEmpty().not())
        storyTime.visible(data.jobStartDate.isNullOrEmpty().not())
        storyCompanyName.visible(data.companyName.isNullOrEmpty().not())
        storyContent.visible(data.jobDescription.isNullOrEmpty().not())
        // For example, a start of "2019-05-12" and no end date produce "2019 - ".
        val time = "${(dealTimeStr(data.jobStartDate))} - ${dealTimeStr(data.jobEndDate)}"
        storyTitle.text = "Title: ${data.jobName}"
        storyTime.text = "Time: $time"
        storyCompanyName.text = "Company: ${data.companyName}"
        storyContent.setOriginalText("Description: ${data.jobDescription?.cleanString() ?: ""}")
    }


    /**
     * Returns only the part before the first separator, for example "2019-05-12" becomes
     * "2019/05/12", then "2019/05", then "2019"; null or empty input gives "".
     */
    private fun dealTimeStr(timeStr: String?): String {
        if (timeStr.isNullOrEmpty()) {
            return ""
        }
        // Dashes are changed to slashes so that both separator styles split the same way.
        var newStr = timeStr.replace("-", "/")
        if (newStr.length > 7) {
            newStr = newStr.substring(0, 7)
        }
        val splits = newStr.split("/")
        return splits.getOrNull(0).toString()
    }

}
