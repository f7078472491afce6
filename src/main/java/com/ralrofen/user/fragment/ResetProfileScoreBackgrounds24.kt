package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Only the last three rows, pcOccupation to pcNetWorth, are reset to white here.
 */
private class ResetProfileScoreBackgrounds24(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      pcOccupation.setBackgroundColor(fragment.color(R.color.white))
      pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
