/*
 * Counts down to a deadline one second at a time and shows the remaining days, hours, minutes and
 * seconds in four text views inside rlTimer, under the mainNagLayoutVariant2 layout of the given
 * activity. When the countdown ends, all four fields are set to "00", and the txtOffer text
 * becomes "Offer expired!" in red. Each view is looked up with safe calls, so if any view on the
 * path is missing, that update is simply skipped. The timer keeps its activity reference for as
 * long as it runs.
 */
package co.oblatia.android.activity

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import co.oblatia.android.R

/**
 * millisInFuture is the total time left to count down; the tick interval is fixed at 1000 ms, so
 * onTick runs about once per second.
 */
class DifferenceDateCountDownTimer internal constructor(private var activity: IRMainNagActivity, millisInFuture: Long) :
    CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {

        // Split the remaining time into days, hours, minutes and seconds
        val minutesInMilli = 60 * 1000L
        val hoursInMilli = 60 * minutesInMilli
        val daysInMilli = 24 * hoursInMilli
        // Each unit is divided out and the remainder passed on. For example, 90061000 ms gives day
        // 1 with 3661000 left, then hour 1 with 61000 left, then mn 1 and sec 1.
        val day = millisUntilFinished / daysInMilli
        var remaining = millisUntilFinished % daysInMilli
        val hour = remaining / hoursInMilli
        remaining %= hoursInMilli
        val mn = remaining / minutesInMilli
        val sec = remaining % minutesInMilli / 1000
        // Values are written unpadded, so five seconds shows as "5", while onFinish writes "00".
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textday)?.text = "${day}"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.texthrs)?.text = "${hour}"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textmin)?.text = "${mn}"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textsec)?.text = "${sec}"

    }

    override fun onFinish() {
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textday)?.text = "00"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.texthrs)?.text = "00"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textmin)?.text = "00"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(R.id.rlTimer)?.findViewById<AppCompatTextView>(R.id.textsec)?.text = "00"
        // The offer label is changed only when the timer finishes, not on any tick.
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(R.id.txtOffer)?.text = "Offer expired!"
        activity.findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(R.id.txtOffer)?.setTextColor(Color.parseColor("#ff0000"))

    }

}
