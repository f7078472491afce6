package guide

import android.view.Gravity
import android.view.View
import com.ralrofen.spark.R

/** Spark guide step: swipe a card right to like. */
class SwipeCardRightGuide(targetView: View?) :
    SparkCardGuide(targetView, R.string.spark2_guide_swipe_right, Gravity.END or Gravity.CENTER_VERTICAL)
