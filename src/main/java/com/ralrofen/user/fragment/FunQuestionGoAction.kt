/*
 * Postcard filler that sets HAS_QUESTION to whether the user's question text is non-empty.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal fun funQuestionGoAction(fragment: EditProfileFragment): (Postcard) -> Unit = {
    it.withBoolean("HAS_QUESTION", fragment.userInfo.question.question.isNotEmpty())
}
