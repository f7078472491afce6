package activity

import android.os.CountDownTimer

/** Counts a take on the record screen: [RecordActivity.recordedTime] (ms) grows until [maxMillis]. */
class TimeCountDownTimer(private val activity: RecordActivity, private val maxMillis: Long) :
    CountDownTimer(maxMillis, 100) {

    override fun onTick(millisUntilFinished: Long) {
        activity.recordedTime = maxMillis - millisUntilFinished
    }

    override fun onFinish() {
        activity.recordedTime = maxMillis
    }
}
