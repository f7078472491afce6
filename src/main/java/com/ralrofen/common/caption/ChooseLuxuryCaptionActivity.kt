package com.ralrofen.common.caption

import android.widget.EditText
import com.ralrofen.common.R
import com.ralrofen.common.event.LuxyCaptionEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Asks for the text of a new caption on a luxury photo; "Done" hands it to the open preview
 * (LuxyCaptionEvent) and closes. Blank text adds nothing.
 */
class ChooseLuxuryCaptionActivity : BaseActivity() {

    private val etCaption: EditText by bind(R.id.et_caption)

    override fun getLayoutId(): Int = R.layout.activity_choose_luxury_caption

    override fun initView() {
        toolbar.left(R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.mom_add_caption_title))
        toolbar.right(string(R.string.mom_done)).click {
            val caption = etCaption.text.toString().trim()
            if (caption.isNotEmpty()) {
                EventBusHelper.post(LuxyCaptionEvent(caption))
            }
            finish()
        }
    }
}
