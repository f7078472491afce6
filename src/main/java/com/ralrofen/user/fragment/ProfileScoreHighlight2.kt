package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets only layoutZodiacSign to white; no other view is touched.
 */
class ProfileScoreHighlight2(
    private val fragment: EditProfileFragment
): () -> Unit {
    override fun invoke() {
        fragment.apply {
            layoutZodiacSign.setBackgroundColor(color(R.color.white))
        }
    }
}
