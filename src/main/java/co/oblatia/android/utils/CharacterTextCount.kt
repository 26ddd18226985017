/*
 * Shows a "length / max" counter for an EditText, rebuilding one spannable label after every edit.
 * The label is always aligned to the opposite side, and it gets the counter colour only while the
 * length is within the min..max range. Outside that range no colour span is applied, so the
 * TextView's own colour shows. After each edit the optional second field's error is also cleared.
 * The child class passes null for that second field.
 */
package co.oblatia.android.utils

import android.content.Context
import android.text.Editable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.oblatia.android.R

object CharacterTextCount {

    open class characterTextCount(
        context: Context,
        var editText: EditText,
        var editTextWeb: EditText?,
        var setCounter: TextView,
        var mMinLen: Int,
        var mMaxLen: Int
    ) : TextWatcher {

        val mNormalTextAppearance: ForegroundColorSpan =
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.counter_color))
        val mAlignmentSpan: AlignmentSpan =
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
        val mErrorText: SpannableStringBuilder

        /**
         * Reuses one builder for every edit. With 5 characters and a max of 200 the label reads "5
         * / 200". clearSpans matters here: without it, the colour span from an earlier in-range
         * length could stay on the label after the length leaves the range.
         */
        fun charCount() {
            mErrorText.clear()
            mErrorText.clearSpans()
            val length: Int = editText.text.length
            mErrorText.append(length.toString())
            mErrorText.append(" / ")
            mErrorText.append(mMaxLen.toString())
            mErrorText.setSpan(
                mAlignmentSpan, 0, mErrorText.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            if (hasValidLength(length)) {
                mErrorText.setSpan(
                    mNormalTextAppearance, 0, mErrorText.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            setCounter.text = mErrorText
        }

        private fun hasValidLength(length: Int): Boolean {
            // The range is inclusive at both ends. With min 10 and max 200, lengths 10 and 200
            // pass and 5 fails. If min is greater than max, the range is empty and the label is
            // never coloured.
            return length in mMinLen..mMaxLen
        }

        init {
            mErrorText = SpannableStringBuilder()
        }

        /**
         * Only this callback does any work; the other two TextWatcher callbacks are left empty.
         */
        override fun afterTextChanged(s: Editable?) {
            charCount()
            editTextWeb?.error = null
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

    }

    class characterTextChild(
        context: Context,
        editText: EditText,
        setCounter: TextView,
        mMinLen: Int,
        mMaxLen: Int
    ) : characterTextCount(context, editText, null, setCounter, mMinLen, mMaxLen)

}
