/*
 * Shows a subscription prompt in one of three layout variants and runs the purchase and restore
 * flows through the billing manager and the account view model. onCreate picks the variant. The
 * offer layout with its countdown is used when the offer-nag preference is set and the user has
 * never subscribed; otherwise the experiment helper's variant number decides. Buy and restore taps
 * both subscribe purchaseRestoreLiveDataObserver and then request a purchase lookup tagged 1 or 0.
 * That observer reads the tagged result and starts server restore, hands off to
 * purchaseRestoreFirst or purchaseRestoreSecond, or offers a restore dialog. Server results arrive
 * as IRNetworkResult states that toggle one shared dialog field and finish the activity once the
 * billing manager reports a subscribed user.
 */
package co.oblatia.android.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.adapter.SubscribeNagTextAdapter
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.JsonUtils
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel

import com.android.billingclient.api.Purchase
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Views are never cached: each use repeats a findViewById lookup. All three variant roots sit in
 * the same content layout, and the ?. chains let a lookup yield null instead of throwing when an
 * id is not found.
 */
class IRMainNagActivity : AppCompatActivity() {

    /**
     * Scoped to this activity by ViewModelProvider. It supplies the plan prices, the two SKU lists
     * and the LiveData for restore and validation results.
     */
    private lateinit var accountViewModel: AccountFragViewModel
    /**
     * Assigned in onCreate before showMainNagLayoutBasedOnVariant and setOnClickListeners run,
     * because both read it; reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Holds whichever dialog was shown last: the loading dialog, a restore result, an error alert
     * or the restore prompt. onPause and showLoadingDialog(false) dismiss only this latest
     * reference.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Inflated once in onCreate and reused for every loading dialog, so it must be detached from
     * its previous parent before each reuse.
     */
    private lateinit var loadingView: View
    /**
     * A single plans sheet shared by the variant 1 and variant 2 "show all plans" buttons and
     * moved into the bottom panel on demand.
     */
    private lateinit var showAllPlansView: View
    /**
     * Refreshed from the billing manager in onResume and after each successful restore or
     * validation; those refreshes decide whether the activity finishes.
     */
    private var isSubscribedUser = false
    /**
     * Mirrors the latest value from the session network LiveData; a false value also finishes the
     * activity.
     */
    private var isConnectedToNetwork = false
    /**
     * Read from the "extra_source" intent extra; when the extra is absent it stays empty. Only the
     * subscribe analytics event uses it.
     */
    private var source = ""
    /**
     * The plan the buy buttons purchase. It starts as this yearly id, the variant setup methods
     * overwrite it, and every plan tap in the list listener sets it again.
     */
    var selectedPlanId = "oblatia_yearly_plan_v1"
    /**
     * Keeps the offer countdown that printDifferenceDateForHours starts; CountDownTimer.start()
     * returns the timer itself, which is what gets stored.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Only writes the message to the Timber error log with a fixed prefix; nothing appears on
     * screen.
     */
    private fun showError(message: String) {
        Timber.e("Error while showing the book content:$message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_nag_layout)
        // Created before the variant setup runs, because that setup reads yearlyPlanPrice and the
        // other price fields from this view model.
        accountViewModel = ViewModelProvider(this)[AccountFragViewModel::class.java]
        // Requests the popular-category cover images up front; imageUrlsObserver, registered
        // further down, draws whatever top3PopularCategoryBookCovers emits.
        accountViewModel.getPopularCategoryTop3Images()
        // Inflated with a null root, so the sheet has no parent until a "show all plans" tap adds
        // it to the bottom panel.
        showAllPlansView =
            layoutInflater.inflate(co.oblatia.android.R.layout.show_all_plans_dialog, null)
        // A missing extra gives an empty string, never null, so later analytics calls always
        // receive a non-null source.
        source = intent.getStringExtra("extra_source") ?: ""

        // Must come before showMainNagLayoutBasedOnVariant, which passes context to the billing
        // and preferences singletons.
        context = this

        //Show the nag layout for the current experiment variant.
        showMainNagLayoutBasedOnVariant()

        // LiveData delivers its current value once the activity is started, so a connection that
        // is already down finishes the screen almost immediately.
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        // Inflated with no root and attachToRoot false; showLoadingDialog later hands this view to
        // AppUtils.getLoadingAlertDialog.
        loadingView = layoutInflater.inflate(R.layout.loading_dialog_layout, null, false)
        // Listeners are attached in all three variant roots whichever one is visible, because the
        // lookups return null only for ids that are missing.
        setOnClickListeners()

        // Closes the plans sheet when a touch lands outside the panel's first child, comparing raw
        // screen coordinates with that child's global visible rectangle. Returning true consumes
        // every touch on the panel, including touches inside the sheet that reach the panel, so
        // views underneath get none of them.
        findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setOnTouchListener { _, motionEvent ->
            val outRect = Rect()
            // An empty panel has no child at index 0; the touch is still consumed but nothing is
            // hidden.
            if (findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).getChildAt(0) != null) {
                findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).getChildAt(0)
                    .getGlobalVisibleRect(outRect)
                if (!outRect.contains(
                        motionEvent.rawX.toInt(),
                        motionEvent.rawY.toInt()
                    )
                ) hideBottomSheetPanel()
            }
            true
        }
        // Covers that arrive after the first draw are rendered by imageUrlsObserver;
        // showMainNagForVariant1 also draws any value already cached.
        SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.observe(
            this,
            imageUrlsObserver
        )
        // Uses the same two conditions that showMainNagLayoutBasedOnVariant checks, so only the
        // offer layout is drawn edge to edge under the status bar.
        val hasSubscribed = IRBillingManager.getInstance(context).hasSubscribedAtLeastOnce()
        if (UserAccountPrefsHelper.getInstance(context).isShowOfferMiniNag && !hasSubscribed)
            removeStatusBrandApplyBg()
    }

    /**
     * On API 21 and above it sets FLAG_LAYOUT_NO_LIMITS so the window may extend past the screen
     * decorations; the platform honours the light status bar flag only from API 23.
     */
    private fun removeStatusBrandApplyBg() {
        if (SDK_INT >= LOLLIPOP) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            // Content drawn behind the status bar, with dark status bar icons.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Treats the stored offer value as a remaining duration in milliseconds, because it is passed
     * directly as CountDownTimer's millisInFuture rather than compared with the current time. A
     * positive value starts a one-second countdown in the variant 2 timer; zero or a negative
     * value shows the expired state at once.
     */
    @SuppressLint("SetTextI18n")
    fun printDifferenceDateForHours() {
        // The 0 is overwritten straight away; the variable is then reassigned on each tick from
        // millisUntilFinished.
        var offerExpireTime: Long = 0
        offerExpireTime =
            UserAccountPrefsHelper.getInstance(context).showOfferValidDate()
        //in milliseconds
        if (offerExpireTime > 0) {
            // Ticks every 1000 ms until the stored duration has run out, then calls onFinish.
            countDownTimer = object : CountDownTimer(offerExpireTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    offerExpireTime = millisUntilFinished
                    val millisUntilFinished = offerExpireTime
                    // diff is reduced by successive division and remainder.
                    var diff = millisUntilFinished
                    val secondsInMilli: Long = 1000
                    val minutesInMilli = secondsInMilli * 60
                    val hoursInMilli = minutesInMilli * 60
                    val daysInMilli = hoursInMilli * 24
                    // For example, 90061000 ms gives 1 day (86400000); the remainder 3661000 gives
                    // 1 hour; 61000 gives 1 minute; 1000 gives 1 second, so all four fields show
                    // "01".
                    val elapsedDays = diff / daysInMilli
                    diff %= daysInMilli
                    val elapsedHours = diff / hoursInMilli
                    diff %= hoursInMilli
                    val elapsedMinutes = diff / minutesInMilli
                    diff %= minutesInMilli
                    val elapsedSeconds = diff / secondsInMilli
                    // Values below 10 get a leading zero for a two-digit display; 100 or more days
                    // shows three digits because only the zero padding is conditional.
                    if (elapsedDays < 10) {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textday)?.text =
                            "0" + elapsedDays.toString()
                    } else {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textday)?.text =
                            elapsedDays.toString()
                    }
                    if (elapsedHours < 10) {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.texthrs)?.text =
                            "0" + elapsedHours.toString()
                    } else {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.texthrs)?.text =
                            elapsedHours.toString()
                    }
                    if (elapsedMinutes < 10) {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textmin)?.text =
                            "0" + elapsedMinutes.toString()
                    } else {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textmin)?.text =
                            elapsedMinutes.toString()
                    }
                    if (elapsedSeconds < 10) {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textsec)?.text =
                            "0" + elapsedSeconds.toString()
                    } else {
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                            R.id.rlTimer
                        )?.findViewById<AppCompatTextView>(R.id.textsec)?.text =
                            elapsedSeconds.toString()
                    }
                }

                // Shows all zeros and the expired message in the timer, using the same views the
                // else branch below sets.
                override fun onFinish() {
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                        R.id.rlTimer
                    )?.findViewById<AppCompatTextView>(R.id.textday)?.text = "00"
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                        R.id.rlTimer
                    )?.findViewById<AppCompatTextView>(R.id.texthrs)?.text = "00"
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                        R.id.rlTimer
                    )?.findViewById<AppCompatTextView>(R.id.textmin)?.text = "00"
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                        R.id.rlTimer
                    )?.findViewById<AppCompatTextView>(R.id.textsec)?.text = "00"
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                        R.id.txtOffer
                    )?.text =
                        "Offer expired!"
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                        R.id.txtOffer
                    )?.setTextColor(
                        Color.parseColor("#ff0000")
                    )
                }

            }.start()
        } else {
            // A stored value of zero or less means no timer is created and the expired state
            // appears immediately.
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                R.id.rlTimer
            )?.findViewById<AppCompatTextView>(R.id.textday)?.text = "00"
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                R.id.rlTimer
            )?.findViewById<AppCompatTextView>(R.id.texthrs)?.text = "00"
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                R.id.rlTimer
            )?.findViewById<AppCompatTextView>(R.id.textmin)?.text = "00"
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<RelativeLayout>(
                R.id.rlTimer
            )?.findViewById<AppCompatTextView>(R.id.textsec)?.text = "00"
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                R.id.txtOffer
            )?.text =
                "Offer expired!"
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                R.id.txtOffer
            )?.setTextColor(
                Color.parseColor("#ff0000")
            )
        }
    }

    private fun showMainNagLayoutBasedOnVariant() {
        val hasSubscribed = IRBillingManager.getInstance(context).hasSubscribedAtLeastOnce()
        // Offer mode takes precedence over the experiment: a user who has never subscribed and has
        // the offer-nag flag always sees variant 2, whatever the experiment returns.
        if (UserAccountPrefsHelper.getInstance(context).isShowOfferMiniNag && !hasSubscribed) {
            // Runs before the variant 2 root is made visible; the views exist already, because
            // visibility does not affect findViewById.
            printDifferenceDateForHours()
            findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.visibility = GONE
            findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.visibility = GONE
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.visibility = VISIBLE
            showMainNagForVariant2()
        } else {
            // Variant 0 and variants 1 or 2 have branches. Any other number matches none, so every
            // variant root keeps the visibility set in the layout.
            when (ExperimentUtils.getExperimentVariantForNagViews()) {
                0 ->    /*Show the default main nag layout*/
                {
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.visibility =
                        VISIBLE
                    findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.visibility = GONE
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.visibility = GONE
                    // Benefit lines come from the remote copy strings. A missing or empty entry
                    // leaves mainNagText as the layout defines it.
                    val nagTextListJsonString =
                        SessionManagerHelper.getInstance().copyStringsMap["nag_benefits_json"] as String?
                    if (!nagTextListJsonString.isNullOrEmpty()) {
                        // An anonymous TypeToken subclass keeps the generic List type that erasure
                        // would drop, so Gson can build a list of strings.
                        val listType: Type = object : TypeToken<List<String?>?>() {}.type
                        val nagTextList =
                            JsonUtils.getDefaultGson().fromJson<List<String>>(
                                nagTextListJsonString,
                                listType
                            )
                        //Clear the contents of nagText before adding the new ones.
                        findViewById<AppCompatTextView>(R.id.mainNagText).text = ""

                        for (i in nagTextList.indices) {
                            if (i == nagTextList.size - 1) {
                                continue
                            }
                            findViewById<AppCompatTextView>(R.id.mainNagText).append(
                                resources.getString(
                                    R.string.unicode_true_tick
                                )
                            )
                            findViewById<AppCompatTextView>(R.id.mainNagText).append(
                                "\t\t " + nagTextList[i]
                            )
                            findViewById<AppCompatTextView>(R.id.mainNagText).append("\n")
                        }
                    }
                    // Users who subscribed before see the subscribe label; everyone else sees the
                    // trial label.
                    val hasSubscribed =
                        IRBillingManager.getInstance(context).hasSubscribedAtLeastOnce()
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatButton>(
                        R.id.tryOblatiaBtn0
                    )?.text =
                        if (hasSubscribed) resources.getString(R.string.subscribe_btn_text) else resources.getString(
                            R.string.try_oblatia_btn_txt
                        )
                    // The leading space separates the price from the auto-renewal sentence it is
                    // appended to, and "P1Y" is the ISO 8601 duration for one year given to the
                    // period formatter.
                    val yearlyPlanPriceText =
                        " " + accountViewModel.yearlyPlanPrice + " " + AppUtils.getSubscriptionPeriodAsString(
                            "P1Y"
                        )
                    // SPAN_EXCLUSIVE_EXCLUSIVE over the whole string makes only the price and
                    // period bold, not the sentence in front of it.
                    val yearlyplanPriceSpannable = SpannableString(yearlyPlanPriceText)
                    yearlyplanPriceSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        yearlyplanPriceSpannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Setting text before appending resets the view, so repeated calls do not pile
                    // up copies of the price.
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(
                        R.id.autoRenewalYearlyText
                    )?.text =
                        resources.getString(
                            R.string.subscription_auto_renewal_text_book_overview
                        )
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(
                        R.id.autoRenewalYearlyText
                    )?.append(yearlyplanPriceSpannable)
                }
                // Variants 1 and 2 share the variant 1 layout; variant 2 differs only in the plan
                // grid chosen in setOnClickListeners.
                1, 2 -> {
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.visibility = GONE
                    findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.visibility = GONE

                    /*Show the main nag layout for Variant 1.*/
                    findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.visibility = VISIBLE
                    showMainNagForVariant1()
                }
            }
        }
    }

    /**
     * Re-reads subscription status on every return to the foreground, for example after the
     * billing flow has been shown.
     */
    override fun onResume() {
        super.onResume()
        isSubscribedUser = IRBillingManager.getInstance(this).isSubscribedUser
    }

    /**
     * Setup the click listeners for all views incl close icon, try Oblatia btn,
     * Restore purchase and Show All Plans.
     */
    private fun setOnClickListeners() {

        // Each variant root has its own close button, and any of them simply finishes the
        // activity.
        findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)
            ?.findViewById<AppCompatImageView>(R.id.mainNagCloseIcon0)
            ?.setOnClickListener {
                finish()
            }

        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
            ?.findViewById<AppCompatImageView>(R.id.mainNagCloseIcon)
            ?.setOnClickListener {
                finish()
            }


        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
            ?.findViewById<AppCompatImageView>(R.id.mainNagCloseIcon)
            ?.setOnClickListener {
                finish()
            }

        // Each buy button gives haptic feedback, then purchases whatever selectedPlanId holds at
        // the moment of the tap.
        findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)
            ?.findViewById<AppCompatButton>(R.id.tryOblatiaBtn0)
            ?.setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 109L)
                purchaseSubscription(selectedPlanId)
            }

        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
            ?.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            ?.setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 110L)
                purchaseSubscription(selectedPlanId)
            }

        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
            ?.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            ?.setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 111L)
                purchaseSubscription(selectedPlanId)
            }

        // Restore links in all three variants start the same restore flow.
        findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)
            ?.findViewById<AppCompatTextView>(R.id.restorePurchase0)
            ?.setOnClickListener {
                doRestorePurchase()
            }

        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
            ?.findViewById<AppCompatTextView>(R.id.restorePurchase)
            ?.setOnClickListener {
                doRestorePurchase()
            }


        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
            ?.findViewById<AppCompatTextView>(R.id.restorePurchase)
            ?.setOnClickListener {
                doRestorePurchase()
            }

        // Hiding leaves the sheet inside the panel; the next "show all plans" tap empties the
        // panel and adds it again.
        showAllPlansView.findViewById<AppCompatTextView>(R.id.showAllPlansCloseIcon)
            ?.setOnClickListener {
                hideBottomSheetPanel()
            }

        // The inline plan list counts as hidden only when INVISIBLE; any other visibility, GONE
        // included, takes the hide branch, and the button label flips between the show and hide
        // strings.
        findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(R.id.showAllPlansBtn0)
            ?.setSingleOnClickListener {
                if (findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<RecyclerView>(R.id.mainNagAllPlansRecyclerView)
                        ?.visibility == View.INVISIBLE
                ) {

                    AnalyticsUtils.logShowAllPlansClickedEvent(context)
                    // A new adapter is built on every open, so the list reflects the view model's
                    // current SKU list.
                    val sortedAvailableSkus = AppUtils.sortPlans(accountViewModel.appSkusList)
                    val allPlansAdapter = SubscriptionPlansAdapter(
                        sortedAvailableSkus,
                        ExperimentUtils.getExperimentVariantForNagViews(),
                        subscriptionClickListener
                    )
                    // Selects the last index whose productId exactly matches the yearly id, case
                    // included. For sorted [monthly, yearly, lifetime], pos2 becomes 1; with no
                    // match, the first item stays selected.
                    var pos2 = 0
                    for ((i, item) in sortedAvailableSkus.withIndex()) {
                        if (item.productId.equals(IRBillingManager.SKU_YEARLY_ID, ignoreCase = false)) {
                            pos2 = i
                        }
                    }
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<RecyclerView>(R.id.mainNagAllPlansRecyclerView)
                        ?.adapter =
                        allPlansAdapter
                    //set the yearly as default selected plan
                    allPlansAdapter.selectedItemPos = pos2
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<RecyclerView>(R.id.mainNagAllPlansRecyclerView)
                        ?.visibility = VISIBLE
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(R.id.showAllPlansBtn0)
                        ?.text =
                        resources.getString(R.string.hide_all_plans_text)
                } else {
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<RecyclerView>(R.id.mainNagAllPlansRecyclerView)
                        ?.visibility = View.INVISIBLE
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(R.id.showAllPlansBtn0)
                        ?.text =
                        resources.getString(R.string.show_all_plans_text)
                }
            }

        // Ignored while the panel is already showing. Otherwise the panel is emptied and the
        // shared sheet is detached from any former parent, because addView throws
        // IllegalStateException for a view that already has one; then the sheet is shown at the
        // bottom.
        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
            ?.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
            ?.setSingleOnClickListener {
                if (findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).getVisibility() == VISIBLE) {
                    return@setSingleOnClickListener
                } else {
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).removeAllViews()
                    if (showAllPlansView.getParent() != null) {
                        (showAllPlansView.getParent() as ViewGroup).removeView(showAllPlansView)
                    }
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).addView(showAllPlansView)
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setVisibility(VISIBLE)
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setGravity(Gravity.BOTTOM)
                    AnalyticsUtils.logShowAllPlansClickedEvent(context)
                    val sortedAvailableSkus = AppUtils.sortPlans(accountViewModel.appSkusList)
                    val allPlansAdapter = SubscriptionPlansAdapter(
                        sortedAvailableSkus,
                        ExperimentUtils.getExperimentVariantForNagViews(),
                        subscriptionClickListener
                    )
                    // Here the current selection is highlighted, not the yearly plan; with no
                    // match, position 0 is used.
                    var pos2 = 0
                    for ((i, item) in sortedAvailableSkus.withIndex()) {
                        if (item.productId.equals(selectedPlanId, ignoreCase = false)) {
                            pos2 = i
                        }
                    }
                    // The experiment variant picks the list shape: a three-column grid for variant
                    // 2 and a vertical list for anything else.
                    showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView)
                        .layoutManager =
                        if (ExperimentUtils.getExperimentVariantForNagViews() == 2) {
                            GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
                        } else {
                            androidx.recyclerview.widget.LinearLayoutManager(
                                this,
                                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                                false
                            )
                        }
                    showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter =
                        allPlansAdapter
                    // Set after the adapter is attached, following the same order as the other two
                    // plan lists.
                    allPlansAdapter.selectedItemPos = pos2
                }
            }


        // The offer layout lists the offer SKUs, always as a three-column grid, and defaults to
        // position 1 when selectedPlanId matches no product id.
        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
            ?.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
            ?.setSingleOnClickListener {
                if (findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).getVisibility() == VISIBLE) {
                    return@setSingleOnClickListener
                } else {
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).removeAllViews()
                    if (showAllPlansView.getParent() != null) {
                        (showAllPlansView.getParent() as ViewGroup).removeView(showAllPlansView)
                    }
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).addView(showAllPlansView)
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setVisibility(VISIBLE)
                    findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setGravity(Gravity.BOTTOM)
                    AnalyticsUtils.logShowAllPlansClickedEvent(context)
                    val sortedAvailableSkus = AppUtils.sortPlans(accountViewModel.appOfferSkusList)
                    val allPlansAdapter = SubscriptionPlansAdapter(
                        sortedAvailableSkus,
                        ExperimentUtils.getExperimentVariantForNagViews(),
                        subscriptionClickListener
                    )
                    var pos2 = 1
                    for ((i, item) in sortedAvailableSkus.withIndex()) {
                        if (item.productId.equals(selectedPlanId, ignoreCase = false)) {
                            pos2 = i
                        }
                    }
                    showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).layoutManager =
                        GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
                    showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter =
                        allPlansAdapter
                    allPlansAdapter.selectedItemPos = pos2
                }
            }

    }


    /**
     * Passed to every plan adapter; it receives the tapped product id and its period label.
     */
    private val subscriptionClickListener = object :
        SubscriptionClickListener {
        @SuppressLint("SetTextI18n")
        override fun onSubscriptionClick(
            skuId: String,
            subscriptionPeriodAsString: String
        ) {
            // Stored before anything else, so a later buy-button tap purchases the plan just
            // chosen.
            selectedPlanId = skuId
            when (ExperimentUtils.getExperimentVariantForNagViews()) {
                // In variant 0 a tap only rewrites the bold price after the auto-renewal sentence;
                // the purchase waits for the buy button.
                0 -> {
                    val skuPrice = IRBillingManager.getInstance(this@IRMainNagActivity.context)
                        .getSkuPrice(skuId)
                    val productDetailsText =
                        " ${skuPrice} $subscriptionPeriodAsString"
                    val productDetailsSpannable = SpannableString(productDetailsText)
                    productDetailsSpannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        productDetailsSpannable.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(
                        R.id.autoRenewalYearlyText
                    )?.text =
                        resources.getString(
                            R.string.subscription_auto_renewal_text_book_overview
                        )
                    findViewById<RelativeLayout>(R.id.mainNagLayoutVariant0)?.findViewById<AppCompatTextView>(
                        R.id.autoRenewalYearlyText
                    )?.append(productDetailsSpannable)
                }
                else -> {
                    // In every other variant a tap refreshes the info text and button label,
                    // closes the sheet and starts the purchase at once, before the price labels
                    // below are updated.
                    val hasSubscribed =
                        IRBillingManager.getInstance(this@IRMainNagActivity.context)
                            .hasSubscribedAtLeastOnce()
                    val isShowOfferNag =
                        UserAccountPrefsHelper.getInstance(this@IRMainNagActivity.context).isShowOfferMiniNag
                    updateSubscriptionInfoText(skuId)
                    updateTryOblatiaBtnText(skuId)
                    hideBottomSheetPanel()
                    selectedPlanId = skuId
                    purchaseSubscription(skuId)
                    // Offer mode fills both the discounted price and the base price labels of the
                    // variant 2 layout.
                    if (isShowOfferNag && !hasSubscribed) {
                        val skuPrice = IRBillingManager.getInstance(this@IRMainNagActivity.context)
                            .getSkuPrice(skuId)
                        val productDetailsText =
                            " ${skuPrice}"
                        val productDetailsSpannable = SpannableString(productDetailsText)
                        productDetailsSpannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            productDetailsSpannable.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // The base price comes from the matching non-new SKU: SKU_MONTHLY_ID_NEW
                        // maps to SKU_MONTHLY_ID, SKU_YEARLY_ID_NEW maps to SKU_YEARLY_ID, and any
                        // other id falls back to SKU_YEARLY_ID.
                        val baseSkuId =
                            if (skuId == IRBillingManager.SKU_MONTHLY_ID_NEW) IRBillingManager.SKU_MONTHLY_ID else if (skuId == IRBillingManager.SKU_YEARLY_ID_NEW) IRBillingManager.SKU_YEARLY_ID else IRBillingManager.SKU_YEARLY_ID
                        val baseSkuPrice =
                            IRBillingManager.getInstance(this@IRMainNagActivity.context)
                                .getSkuPrice(baseSkuId)
                        val baseProductDetailsText = " ${baseSkuPrice}"
                        val baseProductDetailsSpannable =
                            SpannableString(baseProductDetailsText)
                        baseProductDetailsSpannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            baseProductDetailsSpannable.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // The period label is drawn at 65% of the text size after the bold price;
                        // the empty string between them adds nothing.
                        val productDetailsSpannable1 = SpannableString(subscriptionPeriodAsString)
                        productDetailsSpannable1.setSpan(
                            RelativeSizeSpan(
                                0.65f
                            ), 0, productDetailsSpannable1.length, 0
                        )
                        val basepriceText = TextUtils.concat(
                            baseProductDetailsSpannable, "", productDetailsSpannable1
                        )
                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                            R.id.baseprice
                        )?.setText(
                            basepriceText
                        )

                        val priceofferText = TextUtils.concat(
                            productDetailsSpannable, "", productDetailsSpannable1
                        )

                        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
                            R.id.offerprice
                        )?.setText(
                            priceofferText
                        )


                    } else {
                        // Outside offer mode only the variant 1 price label is rewritten with the
                        // chosen plan's price and period.
                        val skuPrice = IRBillingManager.getInstance(this@IRMainNagActivity.context)
                            .getSkuPrice(skuId)
                        val productDetailsText =
                            " ${skuPrice}"
                        val productDetailsSpannable = SpannableString(productDetailsText)
                        productDetailsSpannable.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            productDetailsSpannable.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        val productDetailsSpannable1 = SpannableString(subscriptionPeriodAsString)
                        productDetailsSpannable1.setSpan(
                            RelativeSizeSpan(
                                0.65f
                            ), 0, productDetailsSpannable1.length, 0
                        )
                        val priceText = TextUtils.concat(
                            productDetailsSpannable, "", productDetailsSpannable1
                        )
                        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.findViewById<AppCompatTextView>(
                            R.id.priceText
                        )?.setText(
                            priceText
                        )
                    }
                }
            }
        }
    }

    /**
     * Only hides the panel; its children stay attached until the next "show all plans" tap removes
     * them.
     */
    private fun hideBottomSheetPanel() {
        findViewById<LinearLayout>(R.id.mainNagBottomPanelVew).setVisibility(View.GONE)
    }

    /**
     * The request code is Activity.RESULT_OK, which is -1, and a negative request code means no
     * result is delivered to onActivityResult.
     */
    private fun openLoginScreen() {
        val intent = Intent(this, BottomNavigationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(intent, Activity.RESULT_OK, null)
    }

    @SuppressLint("WrongConstant")
    private fun purchaseSubscription(skuId: String) {
        AnalyticsUtils.logSubscribeButtonClicked(this, selectedPlanId, source)
        IRBillingManager.getInstance(this).purchaseRestoreLiveData.observe(
            this,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(context)
            .getPurchaseForRestoreAnyThread(1)
    }

    /**
     * Returns the same instance this activity registers with the session LiveData.
     */
    fun getNetworkObserver(): Observer<Boolean> = networkObserver

    /**
     * Only a false value acts: losing connectivity closes the screen, and regaining it does
     * nothing more.
     */
    private val networkObserver: Observer<Boolean> = Observer {
        isConnectedToNetwork = it
        if (!isConnectedToNetwork)
            finish()
    }

    /**
     * Shown when a new-purchase lookup finds an existing purchase that should be restored. The
     * positive button starts the restore flow, and the dialog also lands in loadingDialog.
     */
    private fun showSubscribedRestoreDialog(context: Context) {
        loadingDialog = AlertDialog.Builder(context).setMessage(
            context.resources.getString(R.string.already_subscribed_do_you_want_restore_text)
        )
            .setPositiveButton(context.resources.getString(R.string.restore_text)) { dialog, _ ->
                doRestorePurchase()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    @SuppressLint("WrongConstant")
    private fun doRestorePurchase() {
        AnalyticsUtils.logPurchaseRestoredEvent(context)
        IRBillingManager.getInstance(this).purchaseRestoreLiveData.observe(
            this,
            purchaseRestoreLiveDataObserver
        )
        accountViewModel.restorePurchaseLiveData.observe(this, restoreLiveDataObserver)
        IRBillingManager.getInstance(context)
            .getPurchaseForRestoreAnyThread(0)
    }

    @SuppressLint("InflateParams")
    private fun showLoadingDialog(shouldShow: Boolean) {
        if (shouldShow) {
            if (loadingView.parent != null) {
                (loadingView.parent as ViewGroup).removeView(loadingView)
            }
            loadingDialog = AppUtils.getLoadingAlertDialog(context, loadingView)?.show()
        } else if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Any dialog still on screen is dismissed when the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Follows the server restore request: a loading message while it runs, then either a result or
     * an error toast.
     */
    private val restoreLiveDataObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage)
                    .setText(
                        resources.getString(R.string.restoring_purchase_loading_text)
                    )
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                showLoadingDialog(false)
                // Only HTTP 200 counts as a restore. Other codes are reported to analytics, and
                // the user sees no message.
                if (it.response.code() == 200) {
                    // The as? cast yields null when the body is not a PurchaseValidationResponse,
                    // and that null is passed on as is.
                    val purchaseResponse =
                        it.response.body() as? PurchaseValidationResponse
                    accountViewModel.saveRequiredUserDetails(purchaseResponse)
                    loadingDialog = AppUtils.getAlertDialogWithTitle(
                        context,
                        resources.getString(R.string.purchase_restored),
                        resources.getString(R.string.purchase_restored_message),
                    ).show()
                    // The "restored" alert appears either way, but the screen closes only when the
                    // billing manager now reports a subscribed user.
                    isSubscribedUser = IRBillingManager.getInstance(context).isSubscribedUser
                    if (isSubscribedUser) {
                        finish()
                    }
                } else {
                    AnalyticsUtils.logRestorePurchaseFailedEvent(
                        context,
                        it.response.code(),
                        it.response.message()
                    )
                }
            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                Toast.makeText(context, it.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A null emission is replaced by an empty list before it reaches the covers layout.
     */
    private val imageUrlsObserver = Observer<ArrayList<String>> {
        findViewById<View>(R.id.mainNagCoversLayout).findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout).loadBookCoverImages(it ?: ArrayList())
    }

    /**
     * Follows server validation of a new purchase; as with restore, it finishes only once the
     * billing manager reports a subscribed user.
     */
    private val purchaseValidationObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage)
                    .setText(
                        resources.getString(R.string.validating_purchase_loading_text)
                    )
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                showLoadingDialog(false)
                isSubscribedUser = IRBillingManager.getInstance(context).isSubscribedUser
                if (isSubscribedUser) {
                    finish()
                }

            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                // The failure message is logged and also shown as a short toast.
                Log.i("PaymentError", it.errorMessage.toString())
                Toast.makeText(context, it.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Receives lookup results keyed by the tag passed to getPurchaseForRestoreAnyThread; a map
     * with neither key is ignored.
     */
    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> {
        Log.i("Product", "purchaseStringRestore -> ${it.keys}")
        // Key 0: restore of an existing purchase, key 1: new subscription purchase.
        if (it.containsKey(0)) {
            // A lookup that found no purchase to restore shows the restore error alert.
            if (it[0] == null) {
                loadingDialog = AppUtils.getAlertDialog(
                    context,
                    resources.getString(R.string.restore_purchase_error_text)
                ).show()
            } else {
                val purchase = it[0]!!
                // Only a purchase the billing manager accepts as valid is sent to the server,
                // using its token and its first product id.
                if (IRBillingManager.getInstance(context).isValidPurchaseAvailable(purchase)) {
                    accountViewModel.restorePurchase(
                        purchase,
                        purchase.purchaseToken,
                        purchase.products[0])
                } else {
                    loadingDialog = AppUtils.getAlertDialog(
                        context,
                        resources.getString(R.string.restore_purchase_error_text)
                    ).show()
                }
            }
            // Observers are removed once a key-0 result is handled, so a later emission on the
            // same LiveData cannot show the restore error or restart validation a second time;
            // the handled result is cleared so the next restore does not read it again.
            IRBillingManager.getInstance(this).purchaseRestoreLiveData.removeObservers(
                this
            )
            IRBillingManager.getInstance(this).purchaseRestoreLiveData.value = HashMap()
            return@Observer
        }
        // The value is cleared first. Setting an empty map re-dispatches to this observer, which
        // then fails both key checks and returns without doing anything.
        if (it.containsKey(1)) {
            IRBillingManager.getInstance(this).purchaseRestoreLiveData.value = HashMap()
            // No existing purchase: purchaseLiveDataObserver is subscribed, purchaseRestoreFirst
            // runs on an IO coroutine, and this observer is removed.
            if (it[1] == null) {
                IRBillingManager.getInstance(this)
                    .purchaseLiveData.observe(
                        this,
                        purchaseLiveDataObserver
                    )
                CoroutineScope(Dispatchers.IO).launch {
                    purchaseRestoreFirst(this@IRMainNagActivity)
                }
                IRBillingManager.getInstance(this).purchaseRestoreLiveData.removeObservers(
                    this
                )
                return@Observer
            }
            // Non-null at this point, because the null case returned above.
            val purchase = it[1] as Purchase
            // With the session flag not true and no valid purchase, the flow continues with
            // purchaseRestoreSecond on an IO coroutine. Otherwise, when the flag is true or the
            // purchase is valid, the user is offered a restore.
            if (SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value != true) {
                if (!IRBillingManager.getInstance(context).isValidPurchaseAvailable(purchase)) {
                    IRBillingManager.getInstance(this)
                        .purchaseLiveData.observe(
                            this,
                            purchaseLiveDataObserver
                        )
                    CoroutineScope(Dispatchers.IO).launch {
                        purchaseRestoreSecond(this@IRMainNagActivity)
                    }
                    return@Observer
                }
            }
            showSubscribedRestoreDialog(this@IRMainNagActivity)
        }
    }

    /**
     * Ignores null purchases and empty tokens. Otherwise the purchase's first product id is sent
     * for server validation, and purchaseValidationObserver is subscribed to follow the result.
     */
    private val purchaseLiveDataObserver = Observer<Purchase?> {
        Log.i("purchase", it?.products.toString())
        if (it != null && !it.purchaseToken.isNullOrEmpty()) {
            val playStoreToken = it.purchaseToken
            val productId = it.products[0]
            accountViewModel.validatePurchase(it, playStoreToken!!, productId, false)
            accountViewModel.purchaseValidationLiveData.observe(this, purchaseValidationObserver)
        }
    }

    /**
     * Changes only the variant 1 buy button. The lifetime in-app product gets the one-tap label;
     * every other id gets the subscribe or trial label depending on subscription history.
     */
    private fun updateTryOblatiaBtnText(skuId: String) {
        if (skuId == IRBillingManager.SKU_IN_APP_PROD1_ID) {
            findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
                ?.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
                ?.setText(context.resources.getString(R.string.one_tap_buy_text))
        } else {
            findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
                ?.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
                ?.setText(
                    (if (IRBillingManager.getInstance(context)
                            .hasSubscribedAtLeastOnce()
                    ) resources.getString(
                        R.string.subscribe_btn_text
                    ) else resources.getString(R.string.try_oblatia_btn_txt))
                )
        }
    }


    /**
     * The lifetime in-app product gets a formatted price sentence in both variants and the method
     * returns. Any other id gets a sentence naming yearly for either yearly id and monthly
     * otherwise, followed by a tappable instructions string.
     */
    private fun updateSubscriptionInfoText(skuId: String) {
        if (skuId == IRBillingManager.SKU_IN_APP_PROD1_ID) {
            val generalTermsText =
                accountViewModel.inAppProductLifetimePlanPrice
            findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.findViewById<AppCompatTextView>(R.id.mainNagSubscriptionInfoTextView)?.text =
                String.format(context.resources.getString(R.string.lifetime_plan_price_info_text), generalTermsText)
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(R.id.mainNagSubscriptionInfoTextView)?.text = String.format(context.resources.getString(R.string.lifetime_plan_price_info_text), generalTermsText)
            return
        }
        val subscriptionDetailsAndCloseButtonText =
            context.resources.getString(R.string.subscription_instructions_text)
        // The whole instructions string becomes one ClickableSpan that opens the web view activity
        // with a new-task flag.
        val spannable =
            makeLinkSpan(subscriptionDetailsAndCloseButtonText, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val launchDetailsWebView = Intent(
                        this@IRMainNagActivity,
                        IRWebViewActivity::class.java
                    )
                    FaqIntentSetup(launchDetailsWebView)
                    launchDetailsWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // As in openLoginScreen, a request code of -1 means no result is delivered
                    // back.
                    startActivityForResult(launchDetailsWebView, Activity.RESULT_OK, null)
                }
            })
        val infoText = context.resources.getString(R.string.subscription_info_text)
        val infoTextSkuSpecific =
            String.format(
                infoText,
                if (skuId == IRBillingManager.SKU_YEARLY_ID || skuId == IRBillingManager.SKU_YEARLY_ID_NEW) context.resources.getString(
                    R.string.yearly_text
                ) else context.resources.getString(R.string.monthly_text)
            )
        // The same concatenated text goes into both the variant 1 and variant 2 info views; each
        // is then passed to BetterLinkMovementMethod.linkify with Linkify.ALL.
        findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)?.findViewById<AppCompatTextView>(R.id.mainNagSubscriptionInfoTextView)?.text =
            TextUtils.concat(
                infoTextSkuSpecific,
                " ",
                spannable
            )
        // The array holds a null entry when the variant 1 info view cannot be found; it is passed
        // on unchanged.
        val paragraphs = arrayOf<TextView?>(
            findViewById<LinearLayout>(R.id.mainNagLayoutVariant1)
                ?.findViewById(R.id.mainNagSubscriptionInfoTextView)
        )

        BetterLinkMovementMethod.linkify(
            Linkify.ALL,
            *paragraphs
        )

        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
            ?.findViewById<AppCompatTextView>(R.id.mainNagSubscriptionInfoTextView)?.text =
            TextUtils.concat(
                infoTextSkuSpecific,
                " ",
                spannable
            )

        val paragraphs2 = arrayOf<TextView?>(
            findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)
                ?.findViewById(R.id.mainNagSubscriptionInfoTextView)
        )

        BetterLinkMovementMethod.linkify(
            Linkify.ALL,
            *paragraphs2
        )
    }

    /**
     * Shows the subscribed-user block and lists at most three benefits: five entries give the
     * first three, two entries give both.
     */
    private fun loadSubscribeNagLayout() {
        // Any exception, such as malformed JSON from Gson, is caught and discarded, and the
        // visibility changes already made remain.
        try {
            //Show the subscribed user layout of the main nag.
            val nagTextListJsonString =
                SessionManagerHelper.getInstance().copyStringsMap["nag_benefits_json"] as String?
            findViewById<LinearLayout>(R.id.trailUserLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.subscribedUserLayout).visibility = View.VISIBLE
            if (!nagTextListJsonString.isNullOrEmpty()) {
                //Parse the list of benefits from the copy strings JSON.
                val listType: Type = object : TypeToken<List<String?>?>() {}.type
                val nagTextList: List<String> =
                    JsonUtils.getDefaultGson().fromJson(nagTextListJsonString, listType)

                findViewById<RecyclerView>(R.id.mainNagTextRecyclerView).layoutManager =
                    LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL, false
                    )
                findViewById<RecyclerView>(R.id.mainNagTextRecyclerView).adapter =
                    SubscribeNagTextAdapter(
                        nagTextList.take(3)
                    )
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Fills the offer layout with the discounted yearly price and the regular yearly price, each
     * followed by a smaller "per year" label.
     */
    private fun showMainNagForVariant2() {
        val offerpriceText =
            " " + accountViewModel.yearlyPlanPriceOffer
        val offerPriceSpannable = SpannableString(offerpriceText)
        offerPriceSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            offerPriceSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        //base price yearly
        val basepriceText =
            " " + accountViewModel.yearlyPlanPrice
        val basePriceSpannable = SpannableString(basepriceText)
        basePriceSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            basePriceSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        val yearlyPriceText = AppUtils.getSubscriptionPeriodAsString(
            "P1Y"
        )
        val yearlyPriceSpannable = SpannableString(yearlyPriceText)
        // Set before updateSubscriptionInfoText so the info sentence names the yearly plan and the
        // buy button label matches.
        selectedPlanId = IRBillingManager.SKU_YEARLY_ID_NEW
        updateSubscriptionInfoText(selectedPlanId)
        //smaller text
        yearlyPriceSpannable.setSpan(
            RelativeSizeSpan(0.65f),
            0,
            yearlyPriceSpannable.length,
            0
        )

        // One period spannable is reused in both concatenations; TextUtils.concat copies its text
        // and spans into each result.
        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
            R.id.baseprice
        )?.text =
            TextUtils.concat(basePriceSpannable, "", yearlyPriceSpannable)
        findViewById<ConstraintLayout>(R.id.mainNagLayoutVariant2)?.findViewById<AppCompatTextView>(
            R.id.offerprice
        )?.text =
            TextUtils.concat(offerPriceSpannable, "", yearlyPriceSpannable)



        updateTryOblatiaBtnText(selectedPlanId)

    }

    @SuppressLint("SetTextI18n")
    private fun showMainNagForVariant1() {
        // Uses whatever selectedPlanId holds on entry; from onCreate that is the field's initial
        // yearly id.
        updateSubscriptionInfoText(selectedPlanId)
        // Returning subscribers see the benefit list, and everyone else sees the trial block.
        if (IRBillingManager.getInstance(context).hasSubscribedAtLeastOnce()) {
            loadSubscribeNagLayout()
        } else {
            loadTrailNagLayout()
        }

        //load the book covers
        if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value != null && !SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value.isNullOrEmpty()) {
            // Cached covers are drawn immediately. When none are cached, another fetch is
            // requested, and imageUrlsObserver draws the result.
            findViewById<View>(R.id.mainNagCoversLayout).findViewById<IRNagBookCoversLayout>(
                R.id.nagBookCoversLayout
            ).loadBookCoverImages(SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value ?: ArrayList())
        } else {
            accountViewModel.getPopularCategoryTop3Images()
        }

        val yearlyPriceText =
            " " + accountViewModel.yearlyPlanPrice
        val yearlyPriceSpannable = SpannableString(yearlyPriceText)
        yearlyPriceSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            yearlyPriceSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val subscriptionPeriodStringDefault =
            AppUtils.getSubscriptionPeriodAsString("P1Y")
        val subscriptionPeriodSpannableDefault =
            SpannableString(subscriptionPeriodStringDefault)
        // Resets the selection to the yearly id, so the buy button targets the plan whose price is
        // shown here.
        selectedPlanId = "oblatia_yearly_plan_v1"
        //smaller text
        subscriptionPeriodSpannableDefault.setSpan(
            RelativeSizeSpan(0.65f),
            0,
            subscriptionPeriodSpannableDefault.length,
            0
        )

        // This lookup is not scoped to a variant root, so it returns the first view with this id
        // in the content hierarchy.
        findViewById<AppCompatTextView>(R.id.priceText).text =
            TextUtils.concat(yearlyPriceSpannable, "", subscriptionPeriodSpannableDefault)

        updateTryOblatiaBtnText(selectedPlanId)
    }

    /**
     * Wraps the whole text in one span. SPAN_INCLUSIVE_EXCLUSIVE also covers characters inserted
     * at its start but not those inserted at its end.
     */
    private fun makeLinkSpan(text: CharSequence, listener: ClickableSpan): SpannableString {
        val link = SpannableString(text)
        link.setSpan(listener, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return link
    }

    @SuppressLint("WrongConstant")
    private fun loadTrailNagLayout() {
        findViewById<LinearLayout>(R.id.trailUserLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.subscribedUserLayout).visibility = View.GONE
    }
}
