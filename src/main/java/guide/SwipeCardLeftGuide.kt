package guide

import android.view.Gravity
import android.view.View
import com.ralrofen.spark.R

/** Spark guide step: swipe a card left to pass. */
class SwipeCardLeftGuide(targetView: View?) :
    SparkCardGuide(targetView, R.string.spark2_guide_swipe_left, Gravity.START or Gravity.CENTER_VERTICAL)
