/*
 * Binds Play Billing ProductDetails into plan rows, with a layout and fill that depend on
 * variantCode, and reports taps to a SubscriptionClickListener. onCreateViewHolder picks the
 * layout once per holder and attaches a click handler that reads the holder's position at tap
 * time, so a recycled row reports the product it now shows. A tap forwards the product ID and a
 * period string, stores the position in selectedItemPos, and redraws every row. onBindViewHolder
 * then compares each position with selectedItemPos to choose the highlighted background and, for
 * variant 2, the scale animation.
 */
package co.oblatia.android.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.utils.AppUtils
import com.android.billingclient.api.ProductDetails
import java.util.Locale

/**
 * Codes 1 and 2 each have their own layout setup; 0 and any other value get the variant-0
 * container of subscription_item.
 */
class SubscriptionPlansAdapter(
    private val skuDetailsList: List<ProductDetails>,
    private val variantCode: Int,
    private val clickListener: SubscriptionClickListener
):
    RecyclerView.Adapter<SubscriptionViewHolder>(){

    /**
     * Position of the last tapped row. The start value of -1 matches no position, so no row is
     * highlighted until the first tap.
     */
    var selectedItemPos=-1
    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        // Codes 1 and else share subscription_item and hide one of its two containers, so each
        // holder shows only the container its variant binds. Code 2 inflates a separate layout.
        val inflate: View = if (variantCode == 1) {
            val inflater: View = LayoutInflater.from(parent.context).inflate(R.layout.subscription_item, parent, false)
            inflater.findViewById<LinearLayout>(R.id.planItemViewVariant0).visibility = View.GONE
            inflater.findViewById<RelativeLayout>(R.id.planItemViewVariant1).visibility = View.VISIBLE
            inflater
        } else if (variantCode == 2) {
            LayoutInflater.from(parent.context).inflate(R.layout.subscription_item_variant2, parent, false)
        } else {
            val inflater: View = LayoutInflater.from(parent.context).inflate(R.layout.subscription_item, parent, false)
            inflater.findViewById<LinearLayout>(R.id.planItemViewVariant0).visibility = View.VISIBLE
            inflater.findViewById<RelativeLayout>(R.id.planItemViewVariant1).visibility = View.GONE
            inflater
        }

        val mHolder=SubscriptionViewHolder(inflate)

        // The handler is set once per holder and reads adapterPosition when tapped, so the same
        // listener serves whatever item the holder is later bound to.
        mHolder.itemView.setOnClickListener {
            // adapterPosition is -1 (NO_POSITION) while the holder is removed or awaiting layout.
            // That value, and any index past the list end, make the tap do nothing.
            if (mHolder.adapterPosition < 0 || skuDetailsList.size<=mHolder.adapterPosition) return@setOnClickListener
            lateinit var subscriptionPeriod: String
            // Only these two product IDs take their period from their offers. Every other product
            // passes an empty period argument to AppUtils.
            if(skuDetailsList[mHolder.adapterPosition].productId=="oblatia_monthly_plan_v1" ||
                skuDetailsList[mHolder.adapterPosition].productId=="oblatia_yearly_plan_v1"
            ) {
                val offerDetails = skuDetailsList[mHolder.adapterPosition].subscriptionOfferDetails
                if (offerDetails != null) {
                    // Each offer with phases replaces subscriptionPeriod, so the first phase of
                    // the last such offer decides. For example, offers [base with P1M, trial with
                    // P1W] yield the trial's period.
                    for (details in offerDetails) {
                        val skuDetails = details
                        if (skuDetails.pricingPhases.pricingPhaseList.isNotEmpty()) {
                            val period = skuDetails.pricingPhases.pricingPhaseList[0].billingPeriod
                            subscriptionPeriod = AppUtils.getSubscriptionPeriodAsString(period)
                        }
                    }
                }
            } else {
                subscriptionPeriod = AppUtils.getSubscriptionPeriodAsString("")
            }
            // The listener runs before selectedItemPos changes. notifyDataSetChanged then rebinds
            // every row, so the earlier selection loses its highlight and the new one gains it.
            clickListener.onSubscriptionClick(skuDetailsList[mHolder.adapterPosition].productId, subscriptionPeriod)
            selectedItemPos=mHolder.adapterPosition
            notifyDataSetChanged()
        }
        return mHolder
    }

    override fun getItemCount(): Int = skuDetailsList.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        // All view lookups run on every bind, and selectedItemPos decides the highlight in each of
        // variants 0, 1 and 2.
        val skuDetails=skuDetailsList[position]
        // Variant 1 sets only the highlight and the title; no price views are filled in this
        // branch.
        if(variantCode==1){
            val tempSkuDetails: ProductDetails = skuDetails
            holder.itemView.findViewById<RelativeLayout>(R.id.planItemViewVariant1)
                .setBackgroundResource(if (position != selectedItemPos) R.drawable.rounded_rectangle_with_border_transparent else R.drawable.selected_subscription_bg)
            // Keeps the title up to the first '(' and keeps any trailing space, so "Pro (Sample
            // App)" becomes "Pro ". A title without '(' is kept whole.
            holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle)
                .text = skuDetails.title.substringBefore("(")
            tempSkuDetails.productId
        }else if(variantCode==2){
            // Every rebind replays an animation on each bound row: scale_in on the selected row
            // and scale_out on the rest, with fillAfter keeping the end state.
            if (position == selectedItemPos) {
                val anim: Animation =
                    AnimationUtils.loadAnimation(holder.itemView.context, R.anim.scale_in)
                holder.itemView.startAnimation(anim)
                anim.fillAfter = true
            } else {
                val anim: Animation =
                    AnimationUtils.loadAnimation(holder.itemView.context, R.anim.scale_out)
                holder.itemView.startAnimation(anim)
                anim.fillAfter = true
            }
            holder.itemView.findViewById<LinearLayout>(R.id.planItemViewVariant2)
                .setBackgroundResource(if (position != selectedItemPos) R.drawable.rounded_rectangle_with_border_transparent else R.drawable.selected_subscription_bg)
            val id = skuDetails.productId
            // Each known product ID sets the title, price, billing label and popular tag. An ID
            // that matches none of these branches keeps whatever text the recycled view last held.
            if (id == IRBillingManager.SKU_MONTHLY_ID) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle2)
                    .text = holder.itemView.resources.getString(R.string.monthly_text)
                val offerDetails = skuDetails.subscriptionOfferDetails
                if (offerDetails != null) {
                    // As in the click handler, the last offer with a non-empty phase list decides
                    // the price shown.
                    for (details in offerDetails) {
                        if (details.pricingPhases.pricingPhaseList.isNotEmpty()) {
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice2)
                                .text =
                                details.pricingPhases.pricingPhaseList[0].formattedPrice
                        }
                    }
                }
                // Billing labels are lowercased with the default locale, so the device language's
                // case rules apply.
                holder.itemView.findViewById<AppCompatTextView>(R.id.billingText)
                    .text =
                    holder.itemView.resources.getString(R.string.billed_monthly_text)
                        .lowercase(Locale.getDefault())
                holder.itemView.findViewById<AppCompatTextView>(R.id.popularTagView).visibility =
                    View.GONE
            } else if (id == IRBillingManager.SKU_MONTHLY_ID_NEW) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle2)
                    .text = holder.itemView.resources.getString(R.string.monthly_text)
                val offerDetails = skuDetails.subscriptionOfferDetails
                if (offerDetails != null) {
                    for (details in offerDetails) {
                        if (details.pricingPhases.pricingPhaseList.isNotEmpty()) {
                            // Maps SKU_MONTHLY_ID_NEW to SKU_MONTHLY_ID and any other ID to
                            // SKU_YEARLY_ID. It then asks IRBillingManager for that product's
                            // price, shown in planPrice3 next to this product's own phase price in
                            // planPrice2.
                            val skuMonthly = if (skuDetailsList[position].productId == IRBillingManager.SKU_MONTHLY_ID_NEW) IRBillingManager.SKU_MONTHLY_ID else if (skuDetailsList[position].productId==IRBillingManager.SKU_YEARLY_ID_NEW) IRBillingManager.SKU_YEARLY_ID else IRBillingManager.SKU_YEARLY_ID
                            val monthlyNewText = IRBillingManager.getInstance(holder.itemView.context).getSkuPrice(skuMonthly)
                            Log.v("offerprice", "$skuMonthly $monthlyNewText")
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice3).text = monthlyNewText
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice3).visibility = View.VISIBLE
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice2)
                                .text = details.pricingPhases.pricingPhaseList[0].formattedPrice
                        }
                    }
                }
                holder.itemView.findViewById<AppCompatTextView>(R.id.billingText)
                    .text =
                    holder.itemView.resources.getString(R.string.billed_monthly_text)
                        .lowercase(Locale.getDefault())
                holder.itemView.findViewById<AppCompatTextView>(R.id.popularTagView).visibility =
                    View.GONE
            } else if (id == IRBillingManager.SKU_YEARLY_ID_NEW) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle2)
                    .text = holder.itemView.resources.getString(R.string.yearly_text)
                val offerDetails = skuDetails.subscriptionOfferDetails
                if (offerDetails != null) {
                    for (details in offerDetails) {
                        if (details.pricingPhases.pricingPhaseList.isNotEmpty()) {
                            // In this branch the row holds SKU_YEARLY_ID_NEW, so the same mapping
                            // resolves to SKU_YEARLY_ID.
                            val skuMonthly = if (skuDetailsList[position].productId == IRBillingManager.SKU_MONTHLY_ID_NEW) IRBillingManager.SKU_MONTHLY_ID else if (skuDetailsList[position].productId==IRBillingManager.SKU_YEARLY_ID_NEW) IRBillingManager.SKU_YEARLY_ID else IRBillingManager.SKU_YEARLY_ID
                            val monthlyNewText = IRBillingManager.getInstance(holder.itemView.context).getSkuPrice(skuMonthly)
                            Log.v("offerprice", "$skuMonthly $monthlyNewText")
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice3).text = monthlyNewText
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice3).visibility = View.VISIBLE
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice2)
                                .text = details.pricingPhases.pricingPhaseList[0].formattedPrice
                        }
                    }
                }
                holder.itemView.findViewById<AppCompatTextView>(R.id.billingText)
                    .text =
                    holder.itemView.resources.getString(R.string.billed_yearly_text)
                        .lowercase(Locale.getDefault())
                // Only the two yearly products show the popular tag.
                holder.itemView.findViewById<AppCompatTextView>(R.id.popularTagView).visibility =
                    View.VISIBLE
            } else if (id == IRBillingManager.SKU_YEARLY_ID) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle2)
                    .text = holder.itemView.resources.getString(R.string.yearly_text)
                val offerDetails = skuDetails.subscriptionOfferDetails
                if (offerDetails != null) {
                    for (details in offerDetails) {
                        if (details.pricingPhases.pricingPhaseList.isNotEmpty()) {
                            holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice2)
                                .text =
                                details.pricingPhases.pricingPhaseList[0].formattedPrice
                        }
                    }
                }
                holder.itemView.findViewById<AppCompatTextView>(R.id.billingText)
                    .text =
                    holder.itemView.resources.getString(R.string.billed_yearly_text)
                        .lowercase(Locale.getDefault())
                holder.itemView.findViewById<AppCompatTextView>(R.id.popularTagView).visibility =
                    View.VISIBLE
            } else if (id == IRBillingManager.SKU_IN_APP_PROD1_ID) {
                holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle2)
                    .text = holder.itemView.resources.getString(R.string.life_time_text)
                // One-time products carry no subscription offers, so the price comes from
                // oneTimePurchaseOfferDetails. When that is null, the view receives null text and
                // shows nothing.
                holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice2).text =
                    skuDetails.oneTimePurchaseOfferDetails?.formattedPrice
                holder.itemView.findViewById<AppCompatTextView>(R.id.billingText)
                    .text =
                    holder.itemView.resources.getString(R.string.billed_lifetime_text)
                        .lowercase(Locale.getDefault())
                holder.itemView.findViewById<AppCompatTextView>(R.id.popularTagView).visibility =
                    View.GONE
            }
        }else if (variantCode == 0) {
            // Variant 0 clears the background with resource 0 instead of the transparent border
            // drawable the other variants use.
            holder.itemView.findViewById<LinearLayout>(R.id.planItemViewVariant0)
                .setBackgroundResource(if (position != selectedItemPos) 0 else R.drawable.selected_subscription_bg)
            // Variant 0 shows the full title, unlike variant 1, which cuts it at '('.
            holder.itemView.findViewById<AppCompatTextView>(R.id.planTitle0).text = skuDetails.title
            val offerDetails = skuDetails.subscriptionOfferDetails
            if (offerDetails != null) {
                for (details in offerDetails) {
                    if (details.pricingPhases.pricingPhaseList.isNotEmpty()) {
                        val tv = holder.itemView.findViewById<AppCompatTextView>(R.id.planPrice0)
                        // Each offer with phases overwrites the text, and the period string is
                        // appended after the price.
                        tv.text = details.pricingPhases.pricingPhaseList[0].formattedPrice
                        val period = details.pricingPhases.pricingPhaseList[0].billingPeriod
                        tv.append(AppUtils.getSubscriptionPeriodAsString(period))
                    }
                }
            }
        }
    }
}
