/*
 * Collects stateless helpers for the app's screens. They cover screen and keyboard queries, dialog
 * and snackbar builders, span styling, duration and date formatting, audio playlist navigation,
 * free-access checks against a book's daily picks, billing plan ordering, Bitmap and Base64
 * conversion, and URL handling. The functions work on their arguments together with system
 * services, resources, the billing manager or the current clock. The object itself holds only
 * format patterns, default colours, title prefixes and one input filter. Date helpers create a new
 * SimpleDateFormat on each call, so no formatter instance is shared between calls or threads. The
 * read and listen access checks combine the billing manager's subscription flag with the
 * date-window test in getTimeMilliSecond.
 */
package co.oblatia.android.utils

import android.app.AlertDialog
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.provider.Settings
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.ImageLoadingHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.DailypickItem
import co.oblatia.android.model.IRMessageModel
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.view.CustomTypefaceSpan
import co.oblatia.android.view.IRAppImageView
import com.android.billingclient.api.ProductDetails
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import net.nightwhistler.htmlspanner.HtmlSpanner
import retrofit2.Response
import timber.log.Timber

object AppUtils {

    /**
     * Millisecond units for the relative-time buckets in getTimeZone. DAY_MILLIS is 86,400,000,
     * which still fits in an Int.
     */
    private const val SECOND_MILLIS = 1000
    private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private const val DAY_MILLIS = 24 * HOUR_MILLIS
    /**
     * The 'Z' is a quoted literal here, so the time zone comes from the formatter's timeZone
     * setting and not from the text.
     */
    val ISO_TIME_FORMAT_WITH_MILLI_SEC = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'"
    val ISO_TIME_FORMAT_WITH_SEC = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    /**
     * Has the same pattern text as ISO_TIME_FORMAT_WITH_SEC. The callers that use it parse without
     * setting a zone, so the device default zone applies.
     */
    val ISO_TIME_FORMAT_WITH_SEC_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    val ISO_TIME_FORMAT_WITH_SEC_SSS_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * Z is unquoted here, so formatting appends the default zone's numeric offset, such as +0530.
     */
    val METRIC_CARD_VISIBLETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ"

    val PROFILE_CREATE_TIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy"

    /**
     * Fallback gradient colours that getGradientDrawableFromColors uses when a colour string is
     * empty.
     */
    val DEFAULT_START_COLOR = "#234d7e"
    val DEFAULT_END_COLOR = "#537caa"

    fun getSnackBar(view: ViewGroup, text: String): Snackbar {
        return Snackbar.make(view, text, Snackbar.LENGTH_LONG)
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts its complex dimension to pixels
     * with the current display metrics. Returns 0 when the theme does not define the attribute.
     */
    fun getActionbarHeight(context: Context): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(
                tv.data, context.resources.displayMetrics
            )
        } else 0
    }

    /**
     * It returns current device screen width in pixels
     *
     * @return width, unit in pixels
     */
    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Without this JvmName, the function would clash with the getScreenWidth() getter that Kotlin
     * generates for the screenWidth property.
     */
    @JvmName("getScreenWidthOf")
    fun getScreenWidth(): Int = screenWidth

    /**
     * Reads the system display metrics, so the value does not depend on the size of any activity
     * window.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun getScreenBrightness(context: Context): Int {
        // Returns the system brightness setting, or 0 when the setting is not present.
        return Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)
    }

    fun hideSoftKeyBoard(context: Context, view: View) {
        // Any exception is logged and swallowed. HIDE_NOT_ALWAYS keeps the keyboard open if the
        // user opened it explicitly.
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
            Timber.e(e, "Error while hiding the keyboard")
        }
    }

    fun getSelectedText(tv: AppCompatTextView): String {
        return if (tv.isFocused) {
            val selStart: Int = tv.selectionStart
            val selEnd: Int = tv.selectionEnd
            // Selection bounds can come in either order and are -1 when there is no selection, so
            // they are sorted and clamped to 0. With start 7 and end 3, the trimmed text from 3 to
            // 7 is returned.
            val min = 0.coerceAtLeast(kotlin.math.min(selStart, selEnd))
            val max = 0.coerceAtLeast(kotlin.math.max(selStart, selEnd))
            tv.text.subSequence(min, max).toString().trim()
        } else ""
    }

    fun isValidEmail(email: CharSequence?): Boolean {
        return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Reads the error body once and tries to map it to IRMessageModel, preferring detailMsg over
     * message. An empty body, malformed JSON or empty fields all fall through to the fixed
     * fallback text. Calling string() consumes the body, so the caller cannot read it again.
     */
    fun getErrorMessageFromResponse(response: Response<out Any>) : String {
        val errorMsg = response.errorBody()?.string()
        if (!errorMsg.isNullOrEmpty()) {
            val errorObj = try {
                JsonUtils.getDefaultGson().fromJson(errorMsg, IRMessageModel::class.java)
            } catch (e: Exception) {
                null
            }
            if (errorObj != null && errorObj.detailMsg.isNotEmpty()) {
                return errorObj.detailMsg
            } else if (errorObj != null && errorObj.message.isNotEmpty()) {
                return errorObj.message
            }
        }
        return "Oops! Something went wrong!"
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URL. NEW_TASK lets a non-activity context start
     * it. Returns false only when no activity handles the intent; any other exception propagates
     * to the caller.
     */
    fun launchActionUrl(context: Context, url: String?): Boolean {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "Activity was not found for intent, $intent")
            false
        }
    }

    /**
     * Uses the deprecated activeNetworkInfo. When there is no active network the result is false.
     */
    @Suppress("DEPRECATION")
    fun isNetWorkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    // The shared link of a list, on the same site as the book and category links of ShareUtils.
    fun getListDeepLinkUrl(listId: Long, listType: String): String = "https://bookapp.example/list/$listId?type=$listType"

    // Downloads go to the app's own files; the write permission is asked for where the SDK still has it.
    fun isStorageAndPermissionsSet(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Passes request code 1. The outcome arrives in the activity's onRequestPermissionsResult.
     */
    fun requestWriteExternalStoragePermission(activity: Activity) =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)

    /**
     * Returns the builder without showing it, so callers can add more settings before calling
     * show(). The OK button only dismisses the dialog.
     */
    fun getAlertDialog(context: Context, message: String): AlertDialog.Builder {

        return AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
    }

    fun getAlertDialogWithTitle(
        context: Context,
        title: String,
        message: String
    ): AlertDialog.Builder {
        // setIcon(0) means no icon is shown next to the title.
        return AlertDialog.Builder(context).setTitle(title)
            .setIcon(0).setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
    }

    fun getLoadingAlertDialog(context: Context, view: View): AlertDialog.Builder {

        // The dialog is not cancelable, so back presses and outside touches leave it open. Code
        // holding the created dialog has to dismiss it.
        return AlertDialog.Builder(context).setView(view).setCancelable(false);
    }

    fun makeLinkSpan(text: CharSequence, span: ClickableSpan): SpannableString {
        return SpannableString(text).apply {
            // INCLUSIVE_EXCLUSIVE makes text inserted at the start join the link, while text
            // appended at the end stays outside it.
            setSpan(span, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Layers four spans over the whole text: a custom typeface from the font resource
     * (Typeface.DEFAULT when the font cannot be loaded), opaque black colour, an absolute size
     * read from the fontSize dimension resource, and the click span. fontSize and fontFamilyName
     * are resource ids, not sizes.
     */
    fun notificationLinkSpan(
        text: CharSequence,
        span: ClickableSpan,
        context: Context,
        fontSize: Int,
        fontFamilyName: Int,
        fontString: String
    ): SpannableString {

        return SpannableString(text).apply { 
            setSpan(
                CustomTypefaceSpan(
                    fontString,
                    ResourcesCompat.getFont(context, fontFamilyName) ?: Typeface.DEFAULT
                ), 0,
                length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(ForegroundColorSpan(0xFF000000.toInt()), 0, this.length, 0)
            setSpan(AbsoluteSizeSpan(context.resources.getDimensionPixelSize(fontSize)), 0, this.length, 0)
            setSpan(span, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        }
    }


    /**
     * Splits the argument as whole seconds. For example, 3725 gives 1:02:05, and 125 gives 02:05
     * because the hours part is zero and is left out.
     */
    fun stringForTime(timeMs: Long): String {
        val totalSeconds: Long
        val seconds: Long
        val minutes: Long
        val hours: Long
        val mFormatBuilder = StringBuilder()
        // A new Formatter is created on each call and writes into mFormatBuilder. The setLength(0)
        // below only empties this fresh builder.
        val mFormatter: Formatter = Formatter(mFormatBuilder, Locale.getDefault())
        totalSeconds = timeMs
        seconds = totalSeconds % 60
        minutes = totalSeconds / 60 % 60
        hours = totalSeconds / 3600
        mFormatBuilder.setLength(0)
        return if (hours > 0) {
            mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            mFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Uses the same seconds split as stringForTime but writes the parts out in words. For example,
     * 3725 gives "1 hour 2 Min. 5 Sec", 7200 gives "2 hours 0 Min. 0 Sec" and 59 gives "0 Min. 59
     * Sec".
     */
    fun stringForTimeWithText(timeMs: Long): String {
        val totalSeconds: Long
        val seconds: Long
        val minutes: Long
        val hours: Long
        val mFormatBuilder = StringBuilder()
        totalSeconds = timeMs
        seconds = totalSeconds % 60
        minutes = totalSeconds / 60 % 60
        hours = totalSeconds / 3600
        mFormatBuilder.setLength(0)
        return if (hours > 0) {
            if (hours == 1L) "$hours hour $minutes Min. $seconds Sec" else "$hours hours $minutes Min. $seconds Sec"
        } else {
            "$minutes Min. $seconds Sec"
        }
    }

    /**
     * The input is multiplied by 1000, so it is read as seconds since the epoch. The pattern is an
     * Android DateFormat pattern, rendered in the default zone.
     */
    fun convertMilliSecToDate(milliSec: Long, format: String?): String {
        return DateFormat.format(format, milliSec * 1000).toString()
    }

    /**
     * Parses both strings in the device default zone. Equal instants give false, and text that
     * does not match the pattern throws ParseException to the caller.
     */
    fun isBeforeTheFirstDate(firstDateString: String, secondDateString: String): Boolean {
        val simpleDateFormat = SimpleDateFormat(ISO_TIME_FORMAT_WITH_SEC_UTC)
        val firstDate = simpleDateFormat.parse(firstDateString)
        val secondDate = simpleDateFormat.parse(secondDateString)
        return firstDate.before(secondDate)
    }

    /**
     * Maps ISO 8601 billing period codes to short price suffixes. Any other code, such as P6M,
     * gives an empty string.
     */
    fun getSubscriptionPeriodAsString(subPeriod: String): String {
        return when (subPeriod) {
            "P1M" -> "/mo"
            "P1W" -> "/week"
            "P1Y" -> "/yr"
            "P3M" -> "/3Months"
            else -> ""
        }
    }

    /**
     * Reads the input as epoch seconds; convertMilliSecToDateTime does the same for milliseconds.
     */
    fun convertSecondsToDateTime(seconds: Long): Date {
        val calendar = Calendar.getInstance() as Calendar
        calendar.timeInMillis = seconds * 1000
        return calendar.time
    }

    /**
     * Returns the integer share of 100 for each item. For example, 3 items give 33, and 0 items
     * are treated as 1 and give 100.
     */
    fun getProgressForContent(contentSize: Int): Int {
        return 100 / if (contentSize > 0) contentSize else 1
    }

    /**
     * Lowercases the text, splits it on single spaces and capitalises each piece. A double space
     * yields an empty piece, so the inner gap is kept: "the  BOOK" becomes "The  Book".
     */
    fun convertToTitleCase(text: String): String {
        var result = ""
        for (currentString in text.toLowerCase(Locale.getDefault()).split(" ")) {
            result += currentString.capitalize() + " "
        }
        return result.trim()
    }

    /**
     * Walks the keys in insertion order until it reaches the played key, then takes the key after
     * it, skipping past up to two keys found in bookListenedStateMap. When nothing follows, the
     * same search runs backwards through getPreviousKeyFromMap. For example, with keys a, b, c, d,
     * previous key a and b listened, the result is c; if b and c are both listened, the result is
     * d.
     */
    fun getNextKeyFromAudioMap(
        previousPlayedKey: String?,
        audioItemList: LinkedHashMap<String, BooksItem?>?,
        playListProgress: PlayListProgress?
    ): String? {
        // A null or empty previous key gives no point to search from, so null is returned before
        // any map access.
        if (previousPlayedKey.isNullOrEmpty()) return null
        var returnVal: String? = null
        val iterator: Iterator<String>? = audioItemList?.keys?.iterator()

        while (iterator != null && iterator.hasNext()) {
            val key = iterator.next()
            if (key != previousPlayedKey) {
                continue
            }
            // An empty string marks that no key follows, so the backward fallback below runs.
            returnVal = if (iterator.hasNext()) iterator.next() else ""
            // The key right after the played one was already listened to, so look further
            if (playListProgress != null && playListProgress.bookListenedStateMap.containsKey(returnVal)) {
                returnVal = if (iterator.hasNext()) iterator.next() else ""
                // The second skip happens only while another key is still left; otherwise the
                // listened key itself is returned.
                if (iterator.hasNext() && playListProgress.bookListenedStateMap.containsKey(returnVal)) {
                    returnVal = if (iterator.hasNext()) iterator.next() else ""
                }
            }
            break
        }
        // No next key found, fall back to the previous one
        return if (returnVal.isNullOrEmpty()) {
            getPreviousKeyFromMap(previousPlayedKey, audioItemList, playListProgress)
        } else returnVal
    }

    /**
     * Runs the forward search on a reversed copy of the key list, so it returns the key before the
     * played one, again skipping up to two listened keys. Returns an empty string when the played
     * key is first, and null when the key is absent.
     */
    private fun getPreviousKeyFromMap(
        previousPlayedKey: String?,
        audioItemList: LinkedHashMap<String, BooksItem?>?,
        playListProgress: PlayListProgress?
    ): String? {
        if (previousPlayedKey.isNullOrEmpty()) return null
        var returnVal: String? = null
        val iterator: Iterator<String>? = audioItemList?.keys?.reversed()?.iterator()

        while (iterator != null && iterator.hasNext()) {
            val key = iterator.next()
            if (key != previousPlayedKey) {
                continue
            }
            returnVal = if (iterator.hasNext()) iterator.next() else ""
            if (playListProgress != null && playListProgress.bookListenedStateMap.containsKey(returnVal)) {
                returnVal = if (iterator.hasNext()) iterator.next() else ""
                if (iterator.hasNext() && playListProgress.bookListenedStateMap.containsKey(returnVal)) {
                    returnVal = if (iterator.hasNext()) iterator.next() else ""
                }
            }
            break
        }
        return returnVal
    }

    /**
     * The trailing spaces matter because the lengths of these prefixes decide how many leading
     * characters are cut off.
     */
    val subKeyInsight = "Key Insight "
    val subKeyTakeaway = "Key Takeaway "

    /**
     * If the title contains either prefix anywhere, drops that prefix's length of characters from
     * the start and appends " .". For example, "Key Insight 3" becomes "3 .". A title without
     * either prefix gives an empty span.
     */
    fun getIndexForSubContent(title: String): SpannableString {
        var newTitle: SpannableString? = null
        if (title.contains(subKeyInsight)) {
            newTitle = SpannableString(
                title.subSequence(
                    subKeyInsight.length,
                    title.length
                )
            )
            newTitle = SpannableString(newTitle.toString() + " .")
        } else if (title.contains(subKeyTakeaway)) {
            newTitle = SpannableString(
                title.subSequence(
                    subKeyTakeaway.length,
                    title.length
                )
            )
            newTitle = SpannableString(newTitle.toString() + " .")

        }
        return newTitle ?: SpannableString("")
    }

    /**
     * Renders the HTML, drops as many leading characters as the title has, and keeps the text
     * before the first ". " with the period put back. For example, title "Key Insight 1" and text
     * "Key Insight 1 Read daily. Then rest." give "Read daily.". Rendered text shorter than the
     * title, or a title without either prefix, gives an empty span.
     */
    fun getSubContentForTitle(title: String, markdown: String): SpannableString {
        val htmlSpanner = HtmlSpanner()
        val text = htmlSpanner.fromHtml(markdown)
        if (text.length < title.length) {
            return (SpannableString(""))
        }
        if (title.contains(subKeyInsight)) {
            val newText = text.subSequence(title.length, text.length)
            val wordList: List<String> = newText.trim().split(". ")
            return (SpannableString(wordList.get(0) + "."))
        }
        if (title.contains(subKeyTakeaway)) {
            val newText = text.subSequence(title.length, text.length)
            val wordList: List<String> = newText.trim().split(". ")
            return (SpannableString(wordList.get(0) + "."))
        }
        return (SpannableString(""))
    }

    // Rejects input containing surrogates, symbols or characters followed by combining marks
    val emojiFilter = InputFilter { source, start, end, _, _, _ ->
        var i: Int = start
        while (i < end) {
            val type = Character.getType(source[i])
            // type2 is the category of the next character in the inserted range. Past the end of
            // the range it is 0, which matches none of the mark categories tested below.
            val type2 = (i + 1).let { if (it < end) Character.getType(source[it]) else 0 }
            when (type) {
                Character.LOWERCASE_LETTER.toInt() -> {
                    if (type2 == Character.NON_SPACING_MARK.toInt()) {
                        // Returning an empty string drops the whole inserted range, not just the
                        // matched character.
                        return@InputFilter ""
                    }
                }
                Character.DECIMAL_DIGIT_NUMBER.toInt() -> {
                    // Input is rejected only when a digit is followed first by a non-spacing mark
                    // and then by an enclosing mark.
                    val type3 = (i + 2).let { if (it < end) Character.getType(source[it]) else 0 }
                    if (type2 == Character.NON_SPACING_MARK.toInt() && type3 == Character.ENCLOSING_MARK.toInt()) {
                        return@InputFilter ""
                    }
                }
                Character.SURROGATE.toInt(), Character.OTHER_SYMBOL.toInt(), 42 -> {
                    return@InputFilter ""
                }
                Character.OTHER_PUNCTUATION.toInt(), Character.MATH_SYMBOL.toInt() -> {
                    if (type2 == Character.NON_SPACING_MARK.toInt()) {
                        return@InputFilter ""
                    }
                }
            }
            i++
        }
        // Returning null keeps the source text exactly as typed.
        return@InputFilter null
    }

    fun updateLoaderImage(context: Context, loaderImage: IRAppImageView) {
        ImageLoadingHelper.loadGifImage(
            context.applicationContext,
            R.raw.loading_content,
            loaderImage
        )
    }

    /**
     * Parses the text with the given pattern in the device default zone. Null, empty and
     * unparseable text all give 0; for unparseable text the ParseException is printed first.
     */
    fun convertIso8601ToMilliSeconds(date16Ago: String?, simpleFormatString : String): Long {
        if (date16Ago.isNullOrEmpty()) {
            return 0
        }
        val simpleDateFormat = SimpleDateFormat(simpleFormatString)
        var formattedDate: Date? = null
        try {
            formattedDate = simpleDateFormat.parse(date16Ago)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return formattedDate?.time ?: 0L
    }

    fun getGradientDrawableFromColors(startColor: String, endColor: String):GradientDrawable{
        val gradientDrawable = GradientDrawable()
        // Only empty strings fall back to the defaults. Any other string that Color.parseColor
        // rejects throws IllegalArgumentException.
        gradientDrawable.colors = intArrayOf(Color.parseColor(startColor.ifEmpty { DEFAULT_START_COLOR }), Color.parseColor(endColor.ifEmpty { DEFAULT_END_COLOR }))
        gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        return gradientDrawable
    }

    fun getGradientDrawableCircleFromColors(startColor: String, endColor: String):GradientDrawable{
        val gradientDrawable = GradientDrawable()
        // Has no fallback: both strings go straight to Color.parseColor.
        gradientDrawable.colors = intArrayOf(Color.parseColor(startColor), Color.parseColor(endColor))
        gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        gradientDrawable.shape = GradientDrawable.OVAL
        gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        return gradientDrawable
    }

    /**
     * Returns true when the book's own bookId appears in its dailypick list. A null book or a null
     * list gives false. Unlike the read and listen checks, this does not look at the pick's flags
     * or date window.
     */
    fun isFreeDailyBook(bookItem : BooksItem?): Boolean {
        bookItem?.let { dailyItem ->
            dailyItem.dailypick?.let { myList ->
                myList.forEach {
                    if(dailyItem.bookId == it.bookId ){
                      return true
                    }
                }

            }
        }
        return false
    }

    /**
     * Takes the last dailypick entry whose bookId matches, because later matches overwrite earlier
     * ones. Reading is free only when that entry's bookRead flag is set and getTimeMilliSecond
     * places the current time inside its start and end dates.
     */
    private fun isReadFree(bookItem: BooksItem?):Boolean{
        bookItem?.let { dailyItem ->
            var dailyPickBook : DailypickItem? = null
            dailyItem.dailypick?.let { dailyPickList ->
                dailyPickList.forEach {
                    if(dailyItem.bookId == it.bookId ){
                        dailyPickBook = it
                    }
                }
            }
            var result = dailyPickBook?.bookRead?:false
            if(result){
                val time16Ago = convertIso8601ToMilliSeconds(
                    dailyPickBook?.startDate ?: "", ISO_TIME_FORMAT_WITH_SEC
                )

                val timeEnd = convertIso8601ToMilliSeconds(
                    dailyPickBook?.endDate ?: "", ISO_TIME_FORMAT_WITH_SEC
                )

                val timeNow = Calendar.getInstance().timeInMillis

                result = getTimeMilliSecond(dailyPickBook?.startDate, dailyPickBook?.endDate)
            }
            return result
        }?:run{
          return false
        }

    }

    /**
     * A subscribed user always passes. Otherwise the book's daily pick has to allow reading at the
     * current time.
     */
    fun canAccessRead(context: Context, item: BooksItem?):Boolean{
       return IRBillingManager.getInstance(context).isSubscribedUser || isReadFree(item)
    }

    fun canAccessListen(context: Context, item: BooksItem?):Boolean{
        return IRBillingManager.getInstance(context).isSubscribedUser || isListenFree(item)
    }

    /**
     * Follows the same steps as isReadFree but checks the pick's bookListen flag instead.
     */
    private fun isListenFree(item: BooksItem?): Boolean {
        item?.let { dailyItem ->
            var dailyPickBook : DailypickItem? = null
            dailyItem.dailypick?.let { dailyPickList ->
                dailyPickList.forEach {
                    if(dailyItem.bookId == it.bookId ){
                        dailyPickBook = it
                    }
                }
            }
            var result = dailyPickBook?.bookListen?:false
            if(result){
                result = getTimeMilliSecond(dailyPickBook?.startDate, dailyPickBook?.endDate)
            }
            return result
        }?:run{
            return false
        }

    }

    /**
     * Matches the progress value to the start of an audio part. With 4 parts each part is 25, so
     * progress 50 gives the part at index 2. A value with no exact match, such as 30, falls back
     * to the first part, and a book without audio gives an empty string.
     */
    fun getListenContentId(bookItem : BooksItem, progress :Int ):String{
        val size = bookItem.audio.size
        var perSectionProgress= 100 / if(size > 0) size else 1
        bookItem.audio.forEachIndexed { index, audioItem ->
           var progressComp = index * perSectionProgress
           if(progressComp == progress){
               return audioItem.objectId
           }
        }
        return if(bookItem.audio.isNotEmpty()) bookItem.audio[0].objectId else ""
    }

    /**
     * Works like getListenContentId but matches the end of each text part. With 4 parts, 50 gives
     * index 1 and 100 gives index 3, while 0 or any non-multiple falls back to the first part.
     */
    fun getReadContentId(bookItem : BooksItem, progress :Int ):String{
        val size = bookItem.text.size
        var perSectionProgress= 100 / if(size > 0) size else 1
        bookItem.text.forEachIndexed { index, textItem ->
            var progressComp = (index + 1) * perSectionProgress
            if(progressComp == progress){
                return textItem.objectId
            }
        }
        return if(bookItem.text.isNotEmpty()) bookItem.text[0].objectId else ""
    }

    /**
     * Inserts the monthly plan at the front and the yearly plan at index 1, shifting earlier
     * entries to the right. Every other product is appended in input order. For example, [other,
     * monthly, yearly] becomes [monthly, yearly, other].
     */
    fun sortPlans(appSkusList: List<ProductDetails>): List<ProductDetails> {
        val skuList = ArrayList<ProductDetails>()
         appSkusList.forEachIndexed { index, product ->

             when{
                product.productId == IRBillingManager.SKU_MONTHLY_ID -> skuList.add(0, product)
                product.productId == IRBillingManager.SKU_YEARLY_ID -> skuList.add(1, product)
                else -> skuList.add(product)
            }

        }
        return skuList
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and Base64-encodes the bytes. API 26 and later
     * use java.util.Base64, which adds no line breaks; older versions use Android's
     * Base64.DEFAULT, which wraps the output into lines.
     */
    fun getEncodedStringData(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val bytes: ByteArray = baos.toByteArray()
        return (if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Base64.getEncoder().encodeToString(bytes)
        else
            android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)
                )
    }

    /**
     * Flag 0 is Base64.DEFAULT. Input that is not valid Base64 is caught and gives null.
     */
    fun getDecodedStringData(encodedStrng: String):Bitmap?{
        try {
            val bytes = android.util.Base64.decode(encodedStrng, 0)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: java.lang.Exception) {
            return null
        }
    }

    /**
     * content: URIs ask the ContentResolver for their type. Other URIs are guessed from the
     * extension found in the URL text, so a path with no extension gives null.
     */
    fun getMimeType(context: Context, uri: Uri): String? {
        val mimeType: String?
        mimeType = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase())
        }
        return mimeType
    }

    fun isWebsiteValid(url: String): Boolean {
        // The whole string has to match the pattern, not just part of it.
        return Patterns.WEB_URL.matcher(url).matches()
    }

    fun generateWebLink(url: String?): String? {
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://"))
            return "http://$url"
        return url
    }

    /**
     * Equal instants return false, the same as the else branch. Parsing uses the default zone, and
     * parse errors are declared to the caller.
     */
    @Throws(ParseException::class)
    fun compareNotificationFirstDate(firstDateString: String, secondDateString: String):Boolean{
        val simpleDateFormat = SimpleDateFormat(ISO_TIME_FORMAT_WITH_SEC_UTC)
        val firstDate = simpleDateFormat.parse(firstDateString)
        val secondDate = simpleDateFormat.parse(secondDateString)
        return when {
            firstDate.before(secondDate) -> true
            firstDate.after(secondDate) -> false
            else -> false
        }
    }

    fun convertMilliSecToDateTime(milliSeconds: Long): Date {
        val calendar = Calendar.getInstance() as Calendar
        calendar.timeInMillis = milliSeconds
        return calendar.time
    }

    /**
     * Formats the current time with a minute-precision pattern and parses it back, so the result
     * drops the seconds and milliseconds of now, in the default zone.
     */
    fun getLatestDateTime( ):Long{
        val format = SimpleDateFormat("yyyy:MM:dd:HH:mm")
        val newformat = format.parse(format.format(Date()))
        val calendar = Calendar.getInstance() as Calendar
        calendar.time = newformat
        return calendar.timeInMillis
    }

    /**
     * Appends the default zone's numeric offset after the milliseconds.
     */
    fun metricVisibleTimeStamp(milliSeconds: Long):String{
        val simpleDateFormat = SimpleDateFormat(METRIC_CARD_VISIBLETIME_FORMAT)
        val result = Date(milliSeconds)
        return simpleDateFormat.format(result)
    }

    private fun currentDate(): Date {
        val calendar = Calendar.getInstance()
        return calendar.time
    }

    // Whether the current time lies between the given UTC start and end dates
    fun getTimeMilliSecond(time16Ago: String?, timeEnd: String?): Boolean {
        val simpleDateFormat = SimpleDateFormat(ISO_TIME_FORMAT_WITH_SEC)
        // Both inputs are read as UTC. If either fails to parse, the catch below returns false.
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            val formattedDate16Ago = simpleDateFormat.parse(time16Ago)
            val formattedDateEnd = simpleDateFormat.parse(timeEnd)
            // Formatting and then re-parsing in the same default zone keeps the instant, so the
            // window test below compares plain epoch milliseconds.
            val secondsFormat = SimpleDateFormat(ISO_TIME_FORMAT_WITH_MILLI_SEC)
            secondsFormat.timeZone = TimeZone.getDefault()
            val stringFormatted16Ago = secondsFormat.format(formattedDate16Ago)
            val stringFormattedEnd = secondsFormat.format(formattedDateEnd)
            var milliSec16Ago = secondsFormat.parse(stringFormatted16Ago).time
            if (milliSec16Ago < 1000000000000L) {
                milliSec16Ago *= 1000
            }

            var milliSecEnd = secondsFormat.parse(stringFormattedEnd).time
            if (milliSecEnd < 1000000000000L) {
                milliSecEnd *= 1000
            }

            // Both bounds are inclusive, so a window that starts or ends exactly now still passes.
            val currentDate = currentDate().time

            (milliSec16Ago <= currentDate && currentDate <= milliSecEnd)

        } catch (e: ParseException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Turns a UTC timestamp with milliseconds into relative text. For example, 90 seconds ago
     * gives "a minute ago", 5 hours gives "5 hours ago", 30 hours gives "1 day ago" and 72 hours
     * gives "3 days ago". Future or non-positive times give "moments ago", and text that fails to
     * parse gives an empty string.
     */
    fun getTimeZone(date : String):String{
        val simpleFormatString = ISO_TIME_FORMAT_WITH_SEC_SSS_UTC
        val simpleDateFormat = SimpleDateFormat(simpleFormatString)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        try{
        val formatedfeedCreateTime = simpleDateFormat.parse(date)
        val secondsFormat = SimpleDateFormat(ISO_TIME_FORMAT_WITH_MILLI_SEC)
        secondsFormat.timeZone = TimeZone.getDefault()
        val convertedSeconds = secondsFormat.format(formatedfeedCreateTime)
        var milliSecFeedTime = secondsFormat.parse(convertedSeconds).time
        if(milliSecFeedTime < 1000000000000L){
            milliSecFeedTime *= 1000
        }

        val currentDate = currentDate().time
        return (when {
            (milliSecFeedTime <= currentDate && milliSecFeedTime > 0) -> {
                val myDifference = currentDate - milliSecFeedTime
                when {
                    // The branches are checked in order, so each one only sees differences at or
                    // above the previous bound. For example, 45 minutes falls through to "45
                    // minutes ago".
                    myDifference < MINUTE_MILLIS -> {
                        "moments ago"
                    }

                    myDifference < 2 * MINUTE_MILLIS -> {
                        "a minute ago"
                    }

                    myDifference < 60 * MINUTE_MILLIS -> {
                        "${myDifference / MINUTE_MILLIS} minutes ago"
                    }

                    myDifference < 2 * HOUR_MILLIS -> {
                        "an hour ago"
                    }

                    myDifference < 24 * HOUR_MILLIS -> {
                        "${myDifference / HOUR_MILLIS} hours ago"
                    }
                    myDifference < 2 * DAY_MILLIS -> {
                        "1 day ago"
                    }

                    else -> {
                        "${myDifference / DAY_MILLIS} days ago"
                    }
                }
            }

            else -> {
                "moments ago"
            }
        }).toString()

        }catch (e: ParseException){
            e.printStackTrace()
          return ""
        }
    }

    /**
     * Maps the insights and quotes tag values to singular labels; any other value passes through
     * unchanged.
     */
    fun checkLabelValueString(labelValue: String): String {
        return when {
            labelValue == TAGSFORCARDCREATION.INSIGHTS.value -> "Insight"
            labelValue == TAGSFORCARDCREATION.QUOTES.value -> "Quote"
            else -> labelValue
        }
    }

    /**
     * Turns null into an empty string and returns any other value unchanged.
     */
    fun isNull(checkValue :String?):String{
        return when{
             checkValue == null -> ""
             else ->checkValue
        }
    }
}
