/*
 * Builds a plain Dialog with a white vertical list: a heading, then one tappable name per user in
 * list order. All rows are created once in init, so changes to users after construction are not
 * shown. A tap dismisses the dialog first, then opens that user's profile with the fixed page tag.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px

/** Lists the user's new matches; tapping one opens that profile. */
class NewMatchListDialog(context: Context, private val users: MutableList<ListUserEntity>) : Dialog(context, R.style.MoreDialog) {

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 0xFFFFFFFF is a Long literal in Kotlin. toInt keeps the opaque white ARGB bits.
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(16.dp2Px(), 16.dp2Px(), 16.dp2Px(), 16.dp2Px())
        }
        root.addView(TextView(context).apply {
            setText(R.string.main_new_matches)
            textSize = 18f
        })
        // An empty users list leaves only the heading.
        users.forEach { user ->
            root.addView(TextView(context).apply {
                // The row falls back to userId when username is an empty string.
                text = user.username.ifEmpty { user.userId }
                textSize = 15f
                setPadding(0, 8.dp2Px(), 0, 8.dp2Px())
                click {
                    dismiss()
                    goProfile(user, pageFrom = "new_match_list")
                }
            })
        }
        // MATCH_PARENT width makes the content span the dialog window.
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
