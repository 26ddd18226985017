// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner): turns HTML into styled text by handing it
// to android.text.Html, and gives it back as a Spannable the app can add spans to.
package net.nightwhistler.htmlspanner

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder

class HtmlSpanner {
    fun fromHtml(html: String?): Spannable =
        SpannableStringBuilder(Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY))
}
