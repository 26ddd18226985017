/*
 * Shows a feedback or support form whose titles, hint, prefilled text and send rules depend on the
 * "extra_source" intent extra, and sends the entered comment as an email body through
 * FeedbackViewModel. initGUI reads the extras, sets up the views for one of three sources, then
 * subscribes to the view model's result LiveData and the session's network LiveData before it
 * attaches the click listeners. A send tap checks the cached connectivity flag, the email field
 * and a non-blank comment, then builds the body, logs an analytics event and calls the view model.
 * feedbackEmailObserver then toggles the button and closes the screen on an HTTP 200 or a failure.
 */
package co.oblatia.android.activity

import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.toEditable
import co.oblatia.android.helper.toast
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.viewmodel.FeedbackViewModel
import timber.log.Timber

class CannotFindBookFeedbackActivity : BaseActivityWithAudioPlayer() {

    private lateinit var viewModel: FeedbackViewModel
    /**
     * Holds the search text from the "title" extra. It stays "" when the intent has no extras, and
     * becomes the literal "null" when extras exist but carry no title.
     */
    private var queryString = ""
    /**
     * Defaults to 0, which equals SEARCH_LET_US_KNOW, so an intent without extras gets the search
     * layout and the search send branch.
     */
    private var fromSource = 0
    /**
     * Stays false until networkLiveData delivers its first value, and the send click refuses to
     * submit while it is false.
     */
    private var isConnected: Boolean = false


    /**
     * Requesting makes the send button unclickable, and Success makes it clickable again. Only
     * response code 200 counts as sent and closes the screen. Any other code, such as 400 or 500,
     * shows the generic oops toast and leaves the form open for another try.
     */
    private val feedbackEmailObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            setDrawableLoadingForButton(true)
        } else if (result is IRNetworkResult.Success) {
            setDrawableLoadingForButton(false)
            if (result.response.code() == 200) {
                Toast.makeText(
                    this@CannotFindBookFeedbackActivity,
                    "Feedback submitted successfully!!",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                Toast.makeText(
                    this@CannotFindBookFeedbackActivity,
                    resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }

        } else if (result is IRNetworkResult.Failure) {
            // A Failure with a null message still reaches showErrorMessage, which gets an empty
            // string and closes the screen as well.
            showErrorMessage(result.errorMessage ?: "")
        }
    }

    private val networkObserver = Observer<Boolean> {
        isConnected = it
    }

    /**
     * Returns the same observer instance that initGUI registers, so callers share the one
     * isConnected flag.
     */
    fun getNetworkObserver(): Observer<Boolean> {
        return networkObserver
    }

    /**
     * Logs the message, restores the button's clickability, and shows a snackbar anchored to
     * feedbackBodyLayout before it finishes the activity.
     */
    private fun showErrorMessage(errorMsg: String) {
        Timber.e("Something went wrong...%s", errorMsg)
        setDrawableLoadingForButton(false)
        val view = findViewById<LinearLayout>(R.id.feedbackBodyLayout)
        AppUtils.getSnackBar(view, errorMsg).show()
        finish()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    /**
     * Configures the views before the view model and LiveData observers are attached, and attaches
     * the click listeners last. This means fromSource is already set when any send tap reads it.
     */
    override fun initGUI() {
        val bundle = intent.extras
        if (bundle != null) {
            queryString = intent.getStringExtra("title") ?: "null"
            fromSource = intent.getIntExtra("extra_source", 0)
        }
        // In the need-support and account branches, a watcher is attached first and then the
        // button is disabled. The button stays off until the first non-blank character is typed.
        if (fromSource == NEED_SUPPORT) {
            findViewById<AppCompatTextView>(R.id.feedbackSubTitle).text =
                resources.getString(R.string.need_support_questions_title)
            findViewById<AppCompatTextView>(R.id.screenTitle).text =
                resources.getString(R.string.need_support_title)
            findViewById<AppCompatEditText>(R.id.commentsEditor).clearFocus()
            findViewById<AppCompatEditText>(R.id.commentsEditor).hint =
                resources.getString(R.string.need_support_input_hint_text)
            findViewById<AppCompatButton>(R.id.sendFeedbackBtn).text =
                resources.getString(R.string.need_support_button_text)

            updateButtonState(
                findViewById(R.id.commentsEditor),
                findViewById(R.id.sendFeedbackBtn)
            )
            findViewById<AppCompatButton>(R.id.sendFeedbackBtn).isEnabled = false
        } else if (fromSource == ACCOUNT_LET_US_KNOW) {
            findViewById<AppCompatTextView>(R.id.feedbackSubTitle).text =
                resources.getString(R.string.help_us_to_improve_text)
            findViewById<AppCompatTextView>(R.id.screenTitle).text =
                resources.getString(R.string.feedback_header_text)
            findViewById<AppCompatEditText>(R.id.commentsEditor).clearFocus()
            findViewById<AppCompatEditText>(R.id.commentsEditor).hint =
                resources.getString(R.string.help_us_to_improve_hint_text)
            findViewById<AppCompatButton>(R.id.sendFeedbackBtn).text =
                resources.getString(R.string.send_feedback_button_text)
            updateButtonState(
                findViewById(R.id.commentsEditor),
                findViewById(R.id.sendFeedbackBtn)
            )
            findViewById<AppCompatButton>(R.id.sendFeedbackBtn).isEnabled = false
        } else if (fromSource == SEARCH_LET_US_KNOW) {
            findViewById<AppCompatTextView>(R.id.feedbackSubTitle).text =
                resources.getString(R.string.cannot_find_feedback_text)
            findViewById<AppCompatTextView>(R.id.screenTitle).text =
                resources.getString(R.string.feedback_header_text)
            // Prefills the editor with the hint template filled with the trimmed query. For
            // example, " Dune " is inserted as "Dune". Because the editor is then non-empty, the
            // button keeps its default enabled state.
            val tempCommentStr = String.format(
                resources.getString(R.string.feedback_input_text_hint),
                if (queryString.isEmpty()) "" else queryString.trim())
            findViewById<AppCompatEditText>(R.id.commentsEditor).text =
                tempCommentStr.toEditable()
            findViewById<AppCompatButton>(R.id.sendFeedbackBtn).text =
                resources.getString(R.string.send_feedback_button_text)
            // The enable watcher is attached only when there is no query. With a query, clearing
            // the prefilled text does not disable the button, and the click handler's blank check
            // rejects it instead.
            if (queryString.isEmpty()) {
                updateButtonState(
                    findViewById(R.id.commentsEditor),
                    findViewById(R.id.sendFeedbackBtn)
                )
            }
        }

        // ViewModelProvider keeps one FeedbackViewModel per activity scope. Both observers are
        // bound to this lifecycle, so they stop delivering once the activity is destroyed.
        viewModel = ViewModelProvider(this)[FeedbackViewModel::class.java]
        viewModel.feedbackEmailResponse.observe(this, feedbackEmailObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)

        handleViewClickListeners()
    }

    /**
     * Reloads the account email on every resume, so anything typed into the email field is
     * replaced whenever the activity comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        findViewById<AppCompatEditText>(R.id.feedbacFromMail).setText(
            UserAccountPrefsHelper.getInstance(this@CannotFindBookFeedbackActivity).emailFromAccount
        )
    }

    /**
     * While the global player is visible, the root layout gets a bottom margin equal to the action
     * bar height, and the margin returns to zero when the player hides.
     */
    override fun onGlobalPlayerState(playerVisible: Boolean) {
        if (playerVisible) {
            findViewById<RelativeLayout>(R.id.feedbackParentLayout).setMargins(
                0,
                0,
                0,
                AppUtils.getActionbarHeight(this)
            )
        } else {
            findViewById<RelativeLayout>(R.id.feedbackParentLayout).setMargins(
                0,
                0,
                0,
                0
            )
        }
    }

    private fun handleViewClickListeners() {
        // Consume scroll events inside the focused comments editor
        findViewById<AppCompatEditText>(R.id.commentsEditor).setOnTouchListener { v, event ->
            if (findViewById<AppCompatEditText>(R.id.commentsEditor).hasFocus()) {
                // Masking with ACTION_MASK removes the pointer-index bits, so multi-pointer
                // actions still match their base action.
                v.parent.requestDisallowInterceptTouchEvent(false)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        // Returns true only for a scroll action while the editor has focus. Every
                        // other event returns false, so the editor's normal touch handling still
                        // runs.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }


        findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener {
            finish()
        }

        findViewById<AppCompatButton>(R.id.sendFeedbackBtn)
            .setOnClickListener {

                // The vibration happens before any check, so a tap that is rejected for
                // connectivity, email or comment reasons still gives haptic feedback.
                HapticFeedbackUtil.vibrate(this@CannotFindBookFeedbackActivity, 106L)
                if (!isConnected) {
                    toast(
                        this@CannotFindBookFeedbackActivity,
                        resources.getString(R.string.no_internet_taost_message)
                    )
                    return@setOnClickListener
                }
                // The session subject is read on each tap and appended to the body as a "UID:"
                // line.
                val subject = SessionManagerHelper.getInstance().subject

                // The email must be non-empty and must pass AppUtils.isValidEmail once trimmed.
                // The address passed to the view model later is the untrimmed field text.
                if (findViewById<AppCompatEditText>(R.id.feedbacFromMail).text != null && !findViewById<AppCompatEditText>(
                        R.id.feedbacFromMail
                    ).text.isNullOrEmpty()
                    && AppUtils.isValidEmail(
                        findViewById<AppCompatEditText>(R.id.feedbacFromMail).editableText.toString().trim()
                    )
                ) {
                    // The three branches differ only in the source label, the analytics event and
                    // the point where the event is logged. If fromSource matches none of the
                    // constants, a valid email leads to nothing being sent and no message being
                    // shown.
                    if (fromSource == ACCOUNT_LET_US_KNOW) {
                        val tempCommentStr = findViewById<AppCompatEditText>(R.id.commentsEditor).editableText.toString()
                        if (tempCommentStr.trim().isEmpty()) {
                            findViewById<AppCompatEditText>(R.id.commentsEditor).error = "Please enter some comments"
                        } else {

                            // The format resource takes six arguments in this order: sender email,
                            // source label, comment, version literal, device model and OS release.
                            // Changing the resource's placeholders requires changing all three
                            // branches.
                            val message = String.format(
                                resources.getString(R.string.feedback_email_message_body_format),
                                findViewById<AppCompatEditText>(
                                    R.id.feedbacFromMail
                                ).text.toString(),
                                "Feedback sent from Account Letus Know screen",
                                tempCommentStr,
                                "v2.7.1",
                                Build.MODEL,
                                Build.VERSION.RELEASE
                            )

                            // Appends "\nUID: " plus the subject, so the UID is always the last
                            // line of the body.
                            val msgBody = TextUtils.concat(
                                message,
                                "\nUID: $subject"
                            ).toString()

                            AnalyticsUtils.logFeedbackSubmitEvent(
                                this@CannotFindBookFeedbackActivity,
                                tempCommentStr
                            )

                            // Starts the send. The result comes back asynchronously through
                            // feedbackEmailObserver, which also handles the button's loading
                            // state.
                            viewModel.submitMailGunFeedbackEmail(
                                findViewById<AppCompatEditText>(R.id.feedbacFromMail).text.toString(),
                                msgBody
                            )
                        }
                    } else if (fromSource == NEED_SUPPORT) {
                        val tempCommentStr = findViewById<AppCompatEditText>(R.id.commentsEditor).editableText.toString()
                        if (tempCommentStr.trim().isEmpty()) {
                            findViewById<AppCompatEditText>(R.id.commentsEditor).error =
                                "Please enter some comments"
                        } else {


                            val message = String.format(
                                resources.getString(R.string.feedback_email_message_body_format),
                                findViewById<AppCompatEditText>(
                                    R.id.feedbacFromMail
                                ).text.toString(),
                                "Feedback sent from Account Need Support screen",
                                tempCommentStr,
                                "v2.7.1",
                                Build.MODEL,
                                Build.VERSION.RELEASE
                            )

                            val msgBody = TextUtils.concat(
                                message,
                                "\nUID: $subject"
                            ).toString()

                            AnalyticsUtils.logNeedSupportEvent(
                                this@CannotFindBookFeedbackActivity,
                                tempCommentStr
                            )

                            // The need-support branch logs its own analytics event, but it sends
                            // through the same view model call and the same body layout as the
                            // account branch.
                            viewModel.submitMailGunFeedbackEmail(
                                findViewById<AppCompatEditText>(R.id.feedbacFromMail).text.toString(),
                                msgBody
                            )
                        }
                    } else if (fromSource == SEARCH_LET_US_KNOW) {
                        val tempCommentStr = findViewById<AppCompatEditText>(R.id.commentsEditor).editableText.toString()
                        if (tempCommentStr.trim().isEmpty()) {
                            findViewById<AppCompatEditText>(R.id.commentsEditor).error =
                                "Please enter some comments"
                        } else {


                            // Unlike the other two branches, the search branch logs the analytics
                            // event before the message is formatted. Both steps still run only for
                            // a non-blank comment.
                            AnalyticsUtils.logFeedbackSubmitEvent(
                                this@CannotFindBookFeedbackActivity,
                                tempCommentStr
                            )


                            val message = String.format(
                                resources.getString(R.string.feedback_email_message_body_format),
                                findViewById<AppCompatEditText>(
                                    R.id.feedbacFromMail
                                ).text.toString(),
                                "Feedback sent from Search screen",
                                tempCommentStr,
                                "v2.7.1",
                                Build.MODEL,
                                Build.VERSION.RELEASE
                            )

                            val msgBody = TextUtils.concat(
                                message,
                                "\nUID: $subject"
                            ).toString()

                            // The search branch also uses the field's raw text as the sender
                            // address, just as the other two branches do.
                            viewModel.submitMailGunFeedbackEmail(
                                findViewById<AppCompatEditText>(R.id.feedbacFromMail).text.toString(),
                                msgBody
                            )
                        }
                    }
                } else {
                    // Shown when the email is empty or fails validation. The comment is not
                    // checked in this case.
                    Toast.makeText(
                        this@CannotFindBookFeedbackActivity,
                        "Please enter valid Email",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
    }


    /**
     * Enables the button only when the trimmed text is non-empty. For example, "   " disables it
     * and " a " enables it. Each call adds a new watcher, and initGUI calls this at most once.
     */
    private fun updateButtonState(
        appCompatEditText: AppCompatEditText,
        appCompatButton: AppCompatButton
    ) {
        appCompatEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val trimEdiText = s.toString().trim()
                appCompatButton.isEnabled = trimEdiText.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    /**
     * Changes only clickability. isEnabled and the button's appearance stay the same while a
     * request is running.
     */
    private fun setDrawableLoadingForButton(loading: Boolean) {
        findViewById<AppCompatButton>(R.id.sendFeedbackBtn).isClickable = !loading
    }

    override fun getLayoutId() = R.layout.cannot_find_book_feedback_activity

    /**
     * These values are compared with the "extra_source" extra in both initGUI and the send click
     * handler.
     */
    companion object {
        // Values for the "extra_source" intent extra
        val SEARCH_LET_US_KNOW = 0
        val NEED_SUPPORT = 1
        val ACCOUNT_LET_US_KNOW = 2
    }
}
