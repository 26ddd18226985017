/*
 * Holds the state of an account screen fragment: its root view, two mini nag views, a selected
 * plan id, a view model and a loading view. Restored purchases, keyed by integers, are passed to
 * the view model for validation, and the result is observed for the lifetime of the fragment's
 * view.
 */
package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.Purchase
import java.util.HashMap

class AccountFragment : Fragment() {
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException.
   */
  lateinit var fragmentView: View

  private lateinit var miniNagVariant0: View
  private lateinit var miniNagVariant1: View
  var selectedPlanId: String = ""
  /**
   * Must be assigned before the purchase restore observer fires, since that observer calls it
   * directly.
   */
  private lateinit var viewModel: AccountFragViewModel

  // Restored purchases from billing are validated and the result goes to restoreLiveDataObserver
  private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase>> { purchases ->
    viewModel.validateRestoredPurchases(purchases).observe(viewLifecycleOwner, restoreLiveDataObserver)
  }

  private lateinit var loadingView: View

  /**
   * Starts false until something sets it.
   */
  private var isFromLogin: Boolean = false
}
