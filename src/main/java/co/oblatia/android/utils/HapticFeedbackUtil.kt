package co.oblatia.android.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import co.oblatia.android.helper.UserAccountPrefsHelper

object HapticFeedbackUtil {

    /**
     * Vibrates for ms milliseconds unless haptics are switched off in settings. The haptic
     * preference is stored inverted: true means the switch is off.
     */
    fun vibrate(context: Context, ms: Long) {
        if (UserAccountPrefsHelper.getInstance(context).gethapticpref()) return
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // VibrationEffect needs API 26; older devices use the deprecated vibrate(long).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else vibrator.vibrate(ms)
    }
}
