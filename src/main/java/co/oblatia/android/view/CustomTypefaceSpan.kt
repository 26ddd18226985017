/*
 * A text span that swaps in a given typeface both when drawing and when measuring text, so
 * measured widths match what is drawn.
 */
package co.oblatia.android.view

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String?, private val newType: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    companion object {
        private fun applyCustomTypeFace(paint: Paint, typeface: Typeface) {
            val oldStyle: Int
            val old: Typeface? = paint.typeface
            oldStyle = old?.style ?: 0
            // Style bits the old typeface had but the new one lacks are faked; e.g. old
            // BOLD_ITALIC (3) over a plain new face (0) gives 3, turning on fake bold and a -0.25
            // skew.
            val fake = oldStyle and typeface.getStyle().inv()
            if (fake and Typeface.BOLD != 0) {
                paint.setFakeBoldText(true)
            }
            if (fake and Typeface.ITALIC != 0) {
                paint.setTextSkewX(-0.25f)
            }
            paint.setTypeface(typeface)
        }
    }
}
