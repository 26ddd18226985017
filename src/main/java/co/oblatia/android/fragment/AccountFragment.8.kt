/*
 * A Fragment that holds late-initialized views and a view model, and passes the ProductDetails of
 * a clicked subscription item to launchPendingSubscription, ignoring the clicked view.
 */
package co.oblatia.android.fragment

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.ProductDetails
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton

class AccountFragment : Fragment() {
    /**
     * Public and lateinit, so any read before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragmentView: View
    /**
     * The two mini nag variant views, like the other lateinit fields here, must be assigned before
     * first use.
     */
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    private lateinit var showAllPlansView: View
    private lateinit var viewModel: AccountFragViewModel

    /**
     * Built once per fragment instance, so every holder of this listener shares one object.
     */
    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionItemClick(sku: ProductDetails, view: View) {
            // Only the product details are forwarded.
            launchPendingSubscription(sku)
        }
    }
}
