package co.oblatia.android.helper

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.utils.JsonUtils

/**
 * Drops repeated taps inside SingleClickListener's default interval.
 */
fun View.setSingleOnClickListener(action: (View) -> Unit) {
    setOnClickListener(SingleClickListener(onSingleClick = action))
}

@JvmName("setSingleOnClickListenerOn")
fun setSingleOnClickListener(view: View, action: (View) -> Unit) {
    view.setSingleOnClickListener(action)
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastIn")
fun toast(context: Context, msg: String) {
    context.toast(msg)
}

/**
 * Margins in pixels. A view whose layout params carry no margins is left unchanged.
 */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left, top, right, bottom)
    requestLayout()
}

@JvmName("setMarginsOf")
fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
    view.setMargins(left, top, right, bottom)
}

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

fun <T> Collection<T>.toArrayList(): ArrayList<T> = ArrayList(this)

/**
 * Stores value as a JSON string; getJsonExtra reads it back.
 */
fun <T : Any> Intent.putExtraJson(key: String, value: T) {
    putExtra(key, JsonUtils.toJson(value))
}

@JvmName("putExtraJsonIn")
fun putExtraJson(intent: Intent, key: String, value: Any) {
    intent.putExtraJson(key, value)
}

fun <T> Intent.getJsonExtra(key: String, clazz: Class<T>): T? {
    val json = getStringExtra(key) ?: return null
    return JsonUtils.fromJson(json, clazz)
}

// A selectable TextView in a recycled item loses its selection handling; switching it off and on again restores it.
fun TextView.fixTextSelection() {
    setTextIsSelectable(false)
    post { setTextIsSelectable(true) }
}

// Lets the pages beside the current one peek in by offsetPx, with pageMarginPx between pages: the
// inner list's padding narrows the pages, and each page moves the margin away from the current one.
fun ViewPager2.setShowSideItems(pageMarginPx: Int, offsetPx: Int) {
    clipToPadding = false
    clipChildren = false
    (getChildAt(0) as RecyclerView).apply {
        setPadding(offsetPx + pageMarginPx, 0, offsetPx + pageMarginPx, 0)
        clipToPadding = false
    }
    setPageTransformer { page, position ->
        page.translationX = position * pageMarginPx
    }
}
