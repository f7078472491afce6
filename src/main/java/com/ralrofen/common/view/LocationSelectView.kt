package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible

/**
 * A titled country/state/city picker ([LocationSelectView2] under a "Location" title): the title can
 * be hidden, the space above the picker and its background set.
 */
class LocationSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context).apply { text = context.getString(R.string.location_select_title) }
    private val picker = LocationSelectView2(context)

    init {
        orientation = VERTICAL
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(picker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun hideTitle(hide: Boolean) = title.visible(!hide)

    /** The space above the picker, in dp. */
    fun setItemSpace(space: Int) {
        (picker.layoutParams as LayoutParams).topMargin = space.dp2Px()
        picker.requestLayout()
    }

    fun setLocationBackground(@DrawableRes background: Int) = picker.setBackgroundResource(background)

    fun setLocation(location: LocationEntity?) = picker.setLocation(location)

    fun setChangeLocationCallback(changeCallback: (location: LocationEntity) -> Unit) = picker.setChangeLocationCallback(changeCallback)
}
