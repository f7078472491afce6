package com.ralrofen.blog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

/**
 * The blog add button's choices over a dimmed page: write a post or create a poll. A tap on the
 * page or on the add button closes it.
 */
class BlogsMoreActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    private var hashTagId: String = ""
    private var hideCallBack: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_blogs_more_action, this, true)
        setBackgroundColor(0x99000000.toInt())
        isClickable = true
        click { hide() }
        findViewById<View>(R.id.addBaseIv).click { hide() }
        findViewById<View>(R.id.tvAddBlogPost).click {
            hide()
            go("/blog/addBlog2", context, param = {
                withString("blog/hashTagBlog/id", hashTagId)
            })
        }
        findViewById<View>(R.id.tvAddBlogPoll).click {
            hide()
            go("/blog/addPoll", context)
        }
    }

    /** The hashtag a new post starts with ("" = none). */
    fun setHashTagId(hashTagId: String) {
        this.hashTagId = hashTagId
    }

    fun setHideCallBack(callBack: () -> Unit) {
        hideCallBack = callBack
    }

    fun show() {
        visible()
    }

    fun hide() {
        gone()
        hideCallBack?.invoke()
    }
}
