/*
 * Builds one step of a guide overlay. onCreateView makes a full-screen dimmed FrameLayout holding
 * a white text tip, placed by the step's gravity. onViewCreated makes a tap anywhere on the
 * overlay go on through callNextStep. Only a step built with lastStep writes the seen flag, and it
 * does so before moving on. The bounds callbacks do nothing, so the overlay does not follow the
 * target view.
 */
package guide

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.ralrofen.common.guide.GuideProvider
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

/**
 * One step of the spark cards guide: dims the screen and shows [textRes] at [textGravity]; a tap
 * anywhere goes on. The last step ([lastStep]) marks the guide as seen ("key_card_has_guild").
 */
abstract class SparkCardGuide(
    targetView: View?,
    private val textRes: Int,
    private val textGravity: Int,
    private val lastStep: Boolean = false
) : GuideProvider(targetView) {

    override fun onCreateView(group: ViewGroup): View {
        val tip = TextView(group.context).apply {
            text = textRes.string()
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, textGravity
            ).apply {
                val margin = dp2Px(32)
                // Equal 32 dp margins keep the tip off the screen edges whatever gravity it is
                // given.
                setMargins(margin, margin, margin, margin)
            }
        }
        return FrameLayout(group.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Alpha 170 of 255 darkens the screen behind by about two-thirds while leaving it
            // visible.
            setBackgroundColor(Color.argb(170, 0, 0, 0))
            addView(tip)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        view.click {
            if (lastStep) SharedPreferenceUtil.put("key_card_has_guild", true)
            callNextStep()
        }
    }

    override fun enable(): Boolean = true

    override fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int) {}

    override fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int) {}
}
