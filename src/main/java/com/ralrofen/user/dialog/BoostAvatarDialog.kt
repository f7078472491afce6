package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Shown before a boost when the user has no photo: a boosted profile without a photo gets few
 * views. "Add photo" opens the photo manager and then runs [onAddPhoto]; "Boost anyway" runs
 * [onBoostAnyway].
 */
class BoostAvatarDialog(
    context: Context,
    private val onAddPhoto: () -> Unit,
    private val onBoostAnyway: () -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val btAddPhoto by bind<Button>(R.id.bt_add_photo)
    private val btBoostAnyway by bind<TextView>(R.id.bt_boost_anyway)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_boost_avatar)
        window?.apply {
            attributes = attributes.apply { width = WindowManager.LayoutParams.MATCH_PARENT }
        }
        btAddPhoto.click {
            dismiss()
            go("/user/managePhoto")
            onAddPhoto()
        }
        btBoostAnyway.click {
            dismiss()
            onBoostAnyway()
        }
    }
}
