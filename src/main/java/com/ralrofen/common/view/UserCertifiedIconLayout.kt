/*
 * Shows up to three 16 dp badge icons in a row for a user, and rebuilds the row from scratch on
 * each setUser call, so calling it again for a reused view never stacks old icons.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.UserEntity

/** A row of a user's badges: gold member, verified photos, verified income. */
class UserCertifiedIconLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    fun setUser(user: UserEntity) {
        removeAllViews()
        val size = (16 * resources.displayMetrics.density).toInt()
        // listOfNotNull drops each badge whose condition fails, so the remaining icons pack to the
        // left with no gaps; spacing is a quarter of the icon size, 4 px at density 1.
        listOfNotNull(
            R.drawable.disc2_ic_gold.takeIf { user.isGold() },
            R.drawable.disc2_ic_verified.takeIf { user.verified == 1 },
            R.drawable.disc2_ic_verify_income.takeIf { user.verifiedIncome == 1 },
        ).forEach { icon ->
            addView(ImageView(context).apply { setImageResource(icon) }, LayoutParams(size, size).apply { marginEnd = size / 4 })
        }
    }
}
