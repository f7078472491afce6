/*
 * Builds the text as followingStr with its label range colored, then suggestStr appended.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.util.DslSpannableStringBuilder

internal class ResetSpanLambda(
    private val followingStr: String, private val labelIndex: Int,
    private val labelPremiumMember: String, private val suggestStr: String,
    private val fragment_: PremiumSearchFragment
) : (DslSpannableStringBuilder) -> Unit {
    override fun invoke(builder: DslSpannableStringBuilder) {
        // The end is labelIndex plus the label length, e.g. index 4 with a 7-character label gives
        // end index 11.
        builder.addTextByIndex(followingStr, labelIndex, labelIndex + labelPremiumMember.length,
            false, ResetColorLambda(fragment_)
        )
        builder.addText(suggestStr, true)
    }

}
