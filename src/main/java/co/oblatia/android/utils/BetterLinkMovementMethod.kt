package co.oblatia.android.utils

import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

object BetterLinkMovementMethod {

    /**
     * Adds the links that linkifyMask finds to each TextView and makes all its link spans
     * clickable. Null entries are skipped.
     */
    @JvmStatic
    fun linkify(linkifyMask: Int, vararg textViews: TextView?) {
        for (textView in textViews) {
            if (textView == null) continue
            Linkify.addLinks(textView, linkifyMask)
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
