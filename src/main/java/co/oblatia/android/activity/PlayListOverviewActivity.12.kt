package co.oblatia.android.activity

import android.app.AlertDialog
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.utils.AppUtils

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    private lateinit var playStoreDialogView: View
    private var playStoreLoginDialog: AlertDialog? = null
    private lateinit var loadSkuLiveData: Observer<Boolean>
    override fun getLayoutId(): Int = R.layout.playlist_overview_activity


    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).setSingleOnClickListener {
            // A null launch intent means no Play Store app is installed, so a toast is shown
            // instead.
            packageManager.getLaunchIntentForPackage("com.android.vending")?.also {
                startActivity(it)
            } ?: run {
                Toast.makeText(this, "There is no play store app available", Toast.LENGTH_LONG).show()
            }
        }
        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore).setSingleOnClickListener {
            // hide() keeps the dialog instance so it can be shown again.
            playStoreLoginDialog?.hide()
        }

        // Re-observe the SKU load result, then reset the billing manager and force a new connection.
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .setSingleOnClickListener {
                SessionManagerHelper.getInstance().loadSkuLiveData.observe(this, loadSkuLiveData)
                IRBillingManager.getInstance(this).clear()
                IRBillingManager.getInstance(
                    this,
                    true
                )
            }
    }

    fun showDefaultLayoutInputs() {
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).apply {
            // A tab keeps the prompt apart from the appended retry link.
            text = this@PlayListOverviewActivity.resources?.getString(R.string.already_signed_in).plus("\t")
            append(getSignInSpannableString(this@PlayListOverviewActivity.resources.getString(R.string.retry)))
        }

    }

    private fun getSignInSpannableString(signInText: CharSequence): SpannableString {
        val clickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // Drop the default link underline; the colour span below is the only styling.
                ds.isUnderlineText = false
            }
            override fun onClick(widget: View) {
                // The span forwards to the TextView's own click listener, so tapping the link and
                // tapping the view run the same retry.
                playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
            }
        }
        val spannableString = AppUtils.makeLinkSpan(signInText, clickableSpan)
        // Colour covers the whole link text, from 0 to its length, so the full label stays in the
        // login colour.
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.login_text_color)),
            0,
            signInText.length,
            0
        )
        return spannableString
    }


}
