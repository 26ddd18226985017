// Stand-in for the Branch SDK's BranchEvent: Branch's servers can't be reached here, so a logged event
// is kept in memory (loggedEvents) unless tracking is disabled.
package io.branch.referral.util

import android.content.Context
import io.branch.referral.Branch

class BranchEvent(val eventName: String) {
    var customerEventAlias: String? = null
        private set
    var description: String? = null
        private set
    var currency: CurrencyType? = null
        private set
    var revenue: Double? = null
        private set

    constructor(event: BRANCH_STANDARD_EVENT) : this(event.eventName)

    fun setCustomerEventAlias(alias: String): BranchEvent {
        customerEventAlias = alias
        return this
    }

    fun setDescription(description: String): BranchEvent {
        this.description = description
        return this
    }

    fun setCurrency(currency: CurrencyType?): BranchEvent {
        this.currency = currency
        return this
    }

    fun setRevenue(revenue: Double): BranchEvent {
        this.revenue = revenue
        return this
    }

    fun logEvent(context: Context): Boolean {
        if (Branch.getInstance(context).isTrackingDisabled) return false
        loggedEvents.add(this)
        return true
    }

    companion object {
        @JvmStatic
        val loggedEvents = ArrayList<BranchEvent>()
    }
}
