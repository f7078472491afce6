/*
 * Fills the shared companion card layout for the providers in this package from a CompanionInfo
 * that may be null, setting tip, title, type, location, start and end dates, and location detail.
 * The type line prefers otherEventDesc and otherwise looks up the type id in
 * CompanionTypeManager's list, hiding the view when neither yields text. Timestamps go through
 * formatTime, and the like button and size views are always hidden.
 */
package com.ralrofen.message.adapter.provider.companion

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.CompanionInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun bindCompanionViewHolder(companionInfo: CompanionInfo?, helper: BaseViewHolder, titleTip: String) {
    helper.getView<View>(R.id.companionLike).gone()

    helper.getView<TextView>(R.id.tip).text = titleTip


    //set companion title
    helper.getView<TextView>(R.id.companionTitle).text =
        replaceBlankLeaveOne(StringUtils.deleteSugar(companionInfo?.title), "\n")

    //set companion type
    if (companionInfo?.otherEventDesc.isNullOrEmpty()) {
        // Entries are matched by comparing their string id with type converted to a string, and
        // the first match's trimmed descr is used.
        val companionTypeList = CompanionTypeManager.getInstance().companionTypeList
        val companionTypeStr = companionTypeList.find {
            it.id == companionInfo?.type.toString()
        }?.descr?.trim()

        if (companionTypeStr.isNullOrEmpty()) {
            helper.getView<View>(R.id.companionType).gone()
        } else {
            helper.getView<View>(R.id.companionType).visible()
            helper.getView<TextView>(R.id.companionType).text = "Type:  $companionTypeStr"
        }
    } else {
        helper.getView<View>(R.id.companionType).visible()
        helper.getView<TextView>(R.id.companionType).text = "Type:  ${companionInfo?.otherEventDesc}"
    }

    //set location
    helper.getView<TextView>(R.id.companionLocation).text =
        "Location:  ${companionInfo?.destination?.toDotAddress() ?: ""}"
    //set departure time

    companionInfo?.let {
        // departureTime is multiplied by 1000 because Date takes milliseconds, so the field is
        // read as seconds. expectedTime below is handled the same way.
        val startTime = Date(it.departureTime * 1000)

        helper.getView<TextView>(R.id.startDate).text = formatTime(startTime)
    }

    //set expect end Time
    companionInfo?.let {
        val endTime = Date(it.expectedTime * 1000)
        helper.getView<TextView>(R.id.endDate).text = formatTime(endTime)
    }

    companionInfo?.let {
        //set click listener for reaction view
        helper.getView<View>(R.id.reactionCl).click {

        }
    }
    //set companion size
    helper.getView<TextView>(R.id.companionSize).gone()

    //set companion address detail
    val companionLocationTextView = helper.getView<TextView>(R.id.companionLocationDetail)
    // The detail text is trimmed and passed through StringUtils.deleteSugar and
    // replaceBlankLeaveOne with "\n". An empty result hides the view instead of showing a blank
    // line.
    val locationDetailStr = replaceBlankLeaveOne(
        StringUtils.deleteSugar(companionInfo?.destination?.detailLocation?.trim())
        , "\n"
    )
    if (locationDetailStr.isEmpty()) {
        companionLocationTextView.gone()
    } else {
        companionLocationTextView.visible()
        companionLocationTextView.text = locationDetailStr
    }
}

/**
 * Formats in US English as month abbreviation, day, year and 12-hour time. It then lowercases
 * everything and capitalizes only the first character again, so the month keeps its capital while
 * the marker turns from "PM" into "pm".
 */
private fun formatTime(date: Date): String {
    val startSimpleDateFormat = SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US)

    return startSimpleDateFormat.format(date).lowercase().replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(
            Locale.US
        ) else it.toString()
    }
}
