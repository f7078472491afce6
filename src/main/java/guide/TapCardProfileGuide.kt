package guide

import android.view.Gravity
import android.view.View
import com.ralrofen.spark.R

/** Spark guide step (the last): tap a card to open the profile. */
class TapCardProfileGuide(targetView: View?) :
    SparkCardGuide(targetView, R.string.spark2_guide_tap_card, Gravity.CENTER, lastStep = true)
