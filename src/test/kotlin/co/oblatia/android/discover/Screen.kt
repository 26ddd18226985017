package co.oblatia.android.discover

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Lays the window out at a phone's size, so lists bind their rows. */
internal fun View.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
}

/** The texts the user sees under this view. */
internal fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

internal fun viewWithText(view: View, text: String): View? = when {
    !view.isShown -> null
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
    view is TextView && view.text.toString() == text -> view
    else -> null
}

/**
 * Taps the view, or the nearest of its parents that takes taps, as a finger would: a moment after
 * the screen showed (the app drops taps that come within half a second of the clock's start).
 */
internal fun tap(view: View) {
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    var v: View? = view
    while (v != null && !v.isClickable) v = v.parent as? View
    assertTrue("nothing takes the tap", v?.performClick() == true)
}

/**
 * Drags a finger down the view and lets go. Robolectric runs view animations itself and never calls
 * the view's onAnimationEnd, which a drawn frame calls on a device and through which the spinner
 * tells the refresh listener: so the helper calls it once the spinner's animation has run.
 */
internal fun pullDown(view: ViewGroup) {
    val t = android.os.SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 1500f, MotionEvent.ACTION_UP to 1500f)
        .forEach { (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0)) }
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    val spinner = (0 until view.childCount).map { view.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
    spinner.javaClass.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
}
