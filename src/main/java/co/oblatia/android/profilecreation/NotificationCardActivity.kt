/*
 * Shows one book card full screen, either fetched from the server by id (from a notification) or
 * taken from a card object passed in the launching intent. onCreate picks the source and, for the
 * id cases, asks CardsViewModel for the card. cardNotificationObserver then turns the network
 * result into a call to setCardsData or into a loading, oops, server-down or error-dialog state.
 * setCardsData fills the views and wires the profile, book, share and like actions, which call
 * back into the view model. A second observer closes the screen when a deletion succeeds, and
 * shouldShowLoading is shared between the like action and the fetch observer to decide whether the
 * full-screen loader appears.
 */
package co.oblatia.android.profilecreation

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.utils.TAGSFORCARDCREATION
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel

import io.branch.referral.Branch
import io.branch.referral.BranchError

import kotlinx.android.synthetic.main.fragment_notification_card.*

import timber.log.Timber

class NotificationCardActivity : AppCompatActivity() {

    /**
     * Holds the error dialog from showErrorDialog, so a second error does not stack another dialog
     * on top of a visible one.
     */
    private var loadingDialog: AlertDialog? = null
    private lateinit var deleteAlertLayout: View
    /**
     * Names of raw resources looked up at runtime with getIdentifier for the oops and server-down
     * SVG images; getIdentifier yields 0 when no such resource exists.
     */
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"

    lateinit var cardsViewModel: CardsViewModel

    lateinit var notification: Notification

    /**
     * Set to true by the like action and never reset in this class, so after the first like tap
     * the fetch observer stops showing the full-screen loader on later Requesting states.
     */
    private var shouldShowLoading = false
    private var tempLikeStatus = false


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_notification_card)
        deleteAlertLayout = layoutInflater.inflate(R.layout.card_delete_layout, null)
        // Observers are attached before any request is made so the results of
        // getCardNotificationData below reach them, and they stop with this activity's lifecycle.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        cardsViewModel.cardNotificationData.observe(this, cardNotificationObserver)
        cardsViewModel.deleteCreatedCardData.observe(this, deleteCardObserver)


        // Three launch modes are checked in this order: a notification id string, a Notification
        // whose meta holds card_id, or a ready CardsItem. The first one present wins, and if none
        // is present the screen stays empty.
        val notificationId = intent.getStringExtra("cardNotificationId")

        val notificationData = intent.getSerializableExtra("NotificationData") as? Notification
        val cardItem = intent.getSerializableExtra("cardItem") as? CardsItem

        if (notificationId != null) {
            // Delete stays disabled for cards reached through a notification and is enabled only
            // when the card object itself was passed in. The id string must be a decimal number,
            // since toLong throws NumberFormatException otherwise.
            cardDelete.isEnabled = false
            cardsViewModel.getCardNotificationData(notificationId.toLong())
        } else if (notificationData != null) {
            cardDelete.isEnabled = false
            // When meta.card_id is null no request is made and nothing is shown.
            notificationData.meta.card_id?.let { cardsViewModel.getCardNotificationData(it.toLong()) }
        } else if (cardItem != null) {
            cardDelete.isEnabled = true
            setCardsData(cardItem)
        }

        likedCardsCloseIcon.setOnClickListener {
            this.finish()
        }
    }

    /**
     * Re-entry while the activity is alive reads only the cardNotificationId extra; a Notification
     * or CardsItem in the new intent is not read here. The shown card is replaced once the
     * observer receives the new result.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra("cardNotificationId")?.let {
            cardDelete.isEnabled = false
            cardsViewModel.getCardNotificationData(it.toLong())
        }

    }

    private fun showErrorDialog(message: String) {
        // The check keeps repeated failures to one dialog. The dialog is not cancelable, so OK is
        // the only way out, and it leaves the screen through onBackPressed.
        if (loadingDialog?.isShowing != true) {

            loadingDialog = AlertDialog.Builder(this)
                .setMessage(
                    message
                )
                .setCancelable(false)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, _ ->
                    onBackPressed()

                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * Fills every card view from cardItem and installs click listeners that capture this cardItem;
     * when the fetch observer calls it again, the listeners are replaced with ones bound to the
     * new card.
     */
    fun setCardsData(cardItem: CardsItem) {
        var profileDataInPref = UserAccountPrefsHelper.getInstance(this).getProfileDataInPref()

        userFullName.text = AppUtils.isNull(cardItem.profile.firstName) + " " + AppUtils.isNull(cardItem.profile.lastName)
        username.text = String.format(
            resources.getString(R.string.uname_field), cardItem.profile.userHandle
        )
        bookTitle.text = cardItem.title
        // Maps known type tags to display labels and falls back to the raw value. For example, a
        // cardType equal to TAGSFORCARDCREATION.INSIGHTS.value shows "Insight", one equal to the
        // highlight_text string shows add_to_highlight_text, and a tag such as "note" is shown
        // unchanged.
        cardType.text =
            if (cardItem.cardType == TAGSFORCARDCREATION.QUOTES.value) {
                "Quote"
            } else if (cardItem.cardType == TAGSFORCARDCREATION.INSIGHTS.value) {
                "Insight"
            } else if (cardItem.cardType == getString(R.string.highlight_text)) {
                getString(R.string.add_to_highlight_text)
            } else {
                cardItem.cardType
            }

        authorName.text = cardItem.authorName
        cardContentText.text = cardItem.content
        if (cardItem?.likeStatus!!) {
            heart_icon.setImageResource(R.drawable.filled_heart_max)
        } else {
            heart_icon.setImageResource(R.drawable.heart_max)
        }


        likesCount.text = cardItem.likesCount.toString()
        shareCount.text = cardItem.sharesCount.toString()

        // The gradient is set as the view background first, so it shows behind the image or alone;
        // missing colors fall back to the AppUtils defaults.
        cardBackground.background = AppUtils.getGradientDrawableFromColors(
            cardItem.cardMeta.startColor ?: AppUtils.DEFAULT_START_COLOR,
            cardItem.cardMeta.endColor ?: AppUtils.DEFAULT_END_COLOR
        )

        // Glide loads an image only when bgImage is non-empty; otherwise the gradient alone is
        // shown.
        cardItem.cardMeta.bgImage.let {
            if (!it.isNullOrEmpty()) {
                GlideApp.with(this).load(cardItem.cardMeta.bgImage)
                    .placeholder(R.drawable.banner_cover_placeholder).into(cardBackground)
            }
        }

        // The tint color filter is applied only when cardtint is true.
        if (cardItem.cardMeta.cardtint) {
            cardBackground.setColorFilter(
                ContextCompat.getColor(
                    this, R.color.image_tint_color
                )
            )
        }


        // The avatar comes from the profile saved in preferences, not from cardItem.profile;
        // without a saved profile the logo is shown instead.
        if (profileDataInPref != null) {
            userProfilePic.visibility = View.VISIBLE
            GlideApp.with(this).load(profileDataInPref.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile).into(userProfilePic)
            oblatiaLogo.visibility = View.GONE
        } else {
            userProfilePic.visibility = View.GONE
            oblatiaLogo.visibility = View.VISIBLE
        }

        //setup a click event on userProfilePic
        userProfilePic.setSingleOnClickListener {
            finish()
            val intent = Intent(
                this, BottomNavigationActivity::class.java
            )
            intent.putExtra("fragment_id", 4)
            // Each flag write overwrites the previous one: NEW_TASK is replaced by CLEAR_TASK,
            // then by CLEAR_TOP, and addFlags then adds NEW_TASK back, so the started intent
            // carries CLEAR_TOP | NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        // setup a click event on names layout
        namesLayout.setSingleOnClickListener { userProfilePic.callOnClick() }

        bookTitle.setOnClickListener {
            // The book is handed to BookOverViewActivity through the SessionManagerHelper
            // singleton rather than as an intent extra, so it must be set before startActivity.
            val book = BooksItem(objectId = cardItem.bookObjectId, title = cardItem.title)

            SessionManagerHelper.getInstance().intentExtraBookObj = book

            val intent = Intent(
                this, BookOverViewActivity::class.java
            )
            intent.putExtra("title", "Cards")
            // The addFlags call below repeats NEW_TASK, so the final flags stay NEW_TASK |
            // CLEAR_TOP.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivity(intent)

        }

        share_icon.setSingleOnClickListener {

            // ShareUtils builds the Branch object and link properties. The two branches below
            // differ in how the link is offered and when the share is counted.
            val shareCard = ShareUtils.shareCard(
                this,
                cardItem.bookId,
                cardItem.bookObjectId,
                cardItem.title,
                cardItem.content,
                cardId = cardItem.bookCardId
            )


            // On API 30 and newer a short URL is generated and shared through the system chooser;
            // older versions use the Branch share sheet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                shareCard.buo.generateShortUrl(
                    this, shareCard.linkProperties
                ) { url: String?, error: BranchError? ->
                    // don't start the chooser unless we have a URL
                    if (error == null) {
                        val shareIntent = Intent()

                        shareIntent.action = Intent.ACTION_SEND

                        shareIntent.type = "text/plain"

                        shareIntent.putExtra(
                            Intent.EXTRA_TEXT, url
                        )

                        // The chooser receives this broadcast's IntentSender, so
                        // AppSelectedReceiver is notified of the target the user picks. Request
                        // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across shares.
                        val pi = PendingIntent.getBroadcast(
                            this@NotificationCardActivity,
                            0,
                            Intent(this@NotificationCardActivity, AppSelectedReceiver::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        this@NotificationCardActivity.startActivity(
                            Intent.createChooser(
                                shareIntent, "Share via", pi.intentSender
                            )
                        )



                        // The Branch event and the server share count are sent right after the
                        // chooser starts, whether or not the user picks a target.
                        Branch.getInstance(this@NotificationCardActivity)
                            .userCompletedAction("Share Completed")

                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)


                    } else {
                        // A failed URL generation only logs; no chooser opens and no share is
                        // counted.
                        Timber.e("Error while generating shorten url...." + error.message)
                    }
                }
            } else {
                shareCard.buo.showShareSheet(
                    this,
                    shareCard.linkProperties,
                    ShareUtils.getShareSheetForBranch(this, cardItem.content),
                    object : Branch.BranchLinkShareListener {
                        override fun onShareLinkDialogLaunched() {}
                        override fun onShareLinkDialogDismissed() {}
                        override fun onLinkShareResponse(
                            sharedLink: String?, sharedChannel: String?, error: BranchError?
                        ) {
                            if (error == null) {
                                Timber.e("Error is null..." + null)
                            } else {
                                Timber.e("Error in onLinkShareResponse..." + error.message)
                            }
                        }

                        // On this path the share is counted only when the user picks a channel in
                        // the sheet, using the same Branch event and server call as the newer
                        // path.
                        override fun onChannelSelected(channelName: String) {
                            Timber.e("onChannelSelected()......$channelName")
                            Branch.getInstance(this@NotificationCardActivity)
                                .userCompletedAction("Share Completed")

                            cardsViewModel.updateCardShareToServer(cardItem.bookCardId)

                        }

                    })
            }
        }

        heart_icon.setOnClickListener {
            // The requested state is the inverse of the likeStatus captured when setCardsData ran.
            // Setting shouldShowLoading keeps the full-screen loader hidden for later Requesting
            // states seen by cardNotificationObserver.
            tempLikeStatus = !cardItem.likeStatus
            shouldShowLoading = true
            cardsViewModel.requestForLikeOrUnlikeCard(cardItem.cardId, tempLikeStatus)
        }

    }


    /**
     * Drives the screen from the card fetch result. Requesting shows the loader and hides old
     * error layouts, Success branches on the HTTP code, and Failure shows the oops layout.
     */
    val cardNotificationObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                // This is skipped once the like action has set shouldShowLoading, so a refresh
                // after a like does not cover the card with the loader.
                if (!shouldShowLoading) {
                    findViewById<View>(R.id.notificationCardsLoadingView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE

                    AppUtils.updateLoaderImage(
                        this,
                        findViewById<View>(R.id.notificationCardsLoadingView).findViewById<IRAppImageView>(
                            R.id.loaderImage
                        )
                    )
                    findViewById<View>(R.id.notificationCardsLoadingView).findViewById<AppCompatTextView>(
                        R.id.loaderGifMessage
                    ).visibility = View.GONE
                }
            }

            is IRNetworkResult.Success -> {
                findViewById<View>(R.id.notificationCardsLoadingView).visibility = View.GONE
                // A 200 with a CardsItem body fills the card; a 200 with any other body, or none,
                // falls back to the oops image.
                if (it.response.code() == 200) {
                    val cardItem = it.response.body() as? CardsItem
                    if (cardItem != null) {

                        setCardsData(cardItem)

                    } else {
                        // No card in the response: show the oops screen
                        val resId = resources.getIdentifier(
                            CARDS_OOPS_IMAGE_RES_NAME, "raw", packageName
                        )
                        val cardsOopsLayout = findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        cardsOopsLayout.findViewById<IRAppImageView>(R.id.cardsOopsImage)
                            .loadSvgImage(resId, resId)
                        cardsOopsLayout.visibility = View.VISIBLE
                    }
                } else if (it.response.code() == NetworkConstants.NO_CARD_FOUND_ERROR_CODE) {
                    // A NO_CARD_FOUND_ERROR_CODE response opens the non-cancelable dialog, which
                    // leaves the screen when confirmed. Every other code, for example 500, shows
                    // the server-down layout.
                    AppUtils.getErrorMessageFromResponse(it.response)
                    showErrorDialog("Card not found")
                } else {
                    // Any other response code shows the server down screen
                    val resId = resources.getIdentifier(
                        SERVER_DOWN_IMAGE_RES_NAME, "raw", packageName
                    )
                    val serverDownLayout = findViewById<LinearLayout>(R.id.serverDownLayout)
                    serverDownLayout.findViewById<IRAppImageView>(R.id.serverDownImage)
                        .loadSvgImage(resId, resId)
                    serverDownLayout.visibility = View.VISIBLE
                }
            }

            is IRNetworkResult.Failure -> {
                // A transport failure hides the loader and shows the oops image. Error layouts
                // shown here stay visible until the next Requesting state hides them.
                findViewById<View>(R.id.notificationCardsLoadingView).visibility = View.GONE
                val resId = resources.getIdentifier(
                    CARDS_OOPS_IMAGE_RES_NAME, "raw", packageName
                )
                val cardsOopsLayout = findViewById<LinearLayout>(R.id.cardsOopsLayout)
                val cardsOopsImag =
                    cardsOopsLayout.findViewById<IRAppImageView>(R.id.cardsOopsImage)
                cardsOopsImag.loadSvgImage(resId, resId)
                cardsOopsLayout.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Cards Deletion
     */

    val deleteCardObserver = Observer<IRNetworkResult> {
        // Deletion requests always show the loader, whatever shouldShowLoading holds.
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<View>(R.id.notificationCardsLoadingView).visibility = View.VISIBLE
                AppUtils.updateLoaderImage(
                    this,
                    findViewById<View>(R.id.notificationCardsLoadingView).findViewById<IRAppImageView>(
                        R.id.loaderImage
                    )
                )
                findViewById<View>(R.id.notificationCardsLoadingView).findViewById<AppCompatTextView>(
                    R.id.loaderGifMessage
                ).visibility = View.GONE
            }

            is IRNetworkResult.Success -> {
                findViewById<View>(R.id.notificationCardsLoadingView).visibility = View.GONE
                it as IRNetworkResult.Success
                if (it.response.code() == 200) {
                    // isParentFragmentVisible is set before finishing, so observers of that shared
                    // value are updated by the time this screen closes.
                    SessionManagerHelper.getInstance().isParentFragmentVisible.value = true
                    finish()
                } else {
                    // A non-200 response toasts the body's toString, which reads "null" when there
                    // is no body.
                    toast(this, it.response.body().toString())

                }
            }

            is IRNetworkResult.Failure -> {
                // Failure toasts errorMessage and leaves the card on screen.
                toast(this, it.errorMessage.toString())
            }
        }
    }
}
