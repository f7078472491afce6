/*
 * Shows a full-width dialog with three wheels for choosing a poll length in days (1–7), hours
 * (0–23) and minutes (0–59). The three current fields seed each wheel's starting item when
 * onCreate runs, and each wheel's settle listener overwrites them. Set passes the three values to
 * selectedBack and closes. No closes without a callback. Every item change while scrolling
 * triggers a short vibration.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.ViewGroup
import android.widget.Button

import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.zyyoona7.wheel.WheelView

class PollLengthDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val btnNo by bind<Button>(R.id.btn_no)
    private val btnSet by bind<Button>(R.id.btn_yes)
    private val dayWheelView by bind<WheelView<String>>(R.id.dayWheelView)
    private val hoursWheelView by bind<WheelView<String>>(R.id.hoursWheelView)
    private val minWheelView by bind<WheelView<String>>(R.id.minWheelView)
    /**
     * These fields are read in onCreate, so they must be set before the dialog is first shown. Day
     * defaults to 1 because the day list has no 0.
     */
    var currentDaySelect: Int = 1
    var currentHoursSelect: Int = 0
    var currentMinSelect: Int = 0
    /**
     * Receives (days, hours, minutes) and is called only from the Set button.
     */
    var selectedBack: ((Int, Int, Int) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_poll_length_view)
        val dialogWindow = this.window
        dialogWindow?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialogWindow?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The last argument, 0, 1 or 2, picks which current field this wheel writes.
        bindView(dayWheelView, bindWheelData(false, 7), currentDaySelect, 0)
        bindView(hoursWheelView, bindWheelData(maxNum = 24), currentHoursSelect, 1)
        bindView(minWheelView, bindWheelData(maxNum = 60), currentMinSelect, 2)
        btnNo.click {
            dismiss()
        }
        btnSet.click {
            selectedBack?.invoke(currentDaySelect, currentHoursSelect, currentMinSelect)
            dismiss()
        }
    }

    /**
     * With startZero false and maxNum 7 this gives "1".."7". With the default and maxNum 24 it
     * gives "0".."23".
     */
    private fun bindWheelData(startZero: Boolean = true, maxNum: Int): List<String> {
        val wheelData = arrayListOf<String>()
        for (index in 0 until maxNum) {
            if (startZero)
                wheelData.add(index.toString())
            else
                wheelData.add((index + 1).toString())
        }
        return wheelData
    }

    private fun bindView(
        wheelView: WheelView<String>,
        wheelData: List<String>,
        selectedPosition: Int,
        currentType: Int
    ) {
        wheelView.setData(wheelData)
        // Selection is by value, not index: day 3 is at position 2. A value not in the list, such
        // as day 0, gives -1.
        wheelView.selectedItemPosition = (wheelData.indexOf(selectedPosition.toString()))
        wheelView.setOnWheelChangedListener(object : WheelView.OnWheelChangedListener {
            override fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {
                // Short haptic tick on each item change while scrolling
                vSimple(5L, 255)
            }

            override fun onWheelSelected(position: Int) {
                when (currentType) {
                    // The value is parsed back from the item text, so day position 2 stores 3, not
                    // 2.
                    0 -> currentDaySelect = wheelData[position].toInt()
                    1 -> currentHoursSelect = wheelData[position].toInt()
                    else -> currentMinSelect = wheelData[position].toInt()
                }
            }

            override fun onWheelScrollStateChanged(state: Int) {

            }

            override fun onWheelScroll(scrollOffsetY: Int) {

            }
        })
    }

    /**
     * API 31 and later take the default vibrator from VibratorManager, and older versions use the
     * vibrator service directly. An amplitude of 255 is the strongest one-shot level.
     */
    private fun vSimple(milliseconds: Long, amplitude: Int) {
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Devices without a vibrator skip the tick silently.
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                // Before API 26 only the duration applies, so the amplitude is ignored.
                vibrator.vibrate(milliseconds)
            }
        }
    }
}
