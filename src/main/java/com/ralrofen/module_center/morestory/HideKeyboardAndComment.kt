/*
 * Hides the soft keyboard, then posts the input box's text as a comment on the activity's story
 * entry. The text is read at call time.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.libs.extend.hiddenInputMethod

internal class HideKeyboardAndComment(
    private val activity: DetailMoreInfoActivity
) : () -> Unit {

    override fun invoke() {
        activity.hiddenInputMethod()
        activity.comment(activity.moreInfoStoryEntity, activity.commentInput.text.toString())
    }
}
