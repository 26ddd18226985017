// Stand-in for the Branch SDK's LinkProperties: what a link is for (feature, campaign) and its
// control parameters.
package io.branch.referral.util

class LinkProperties {
    var feature: String = ""
        private set
    var campaign: String = ""
        private set
    val controlParams = LinkedHashMap<String, String>()

    fun setFeature(feature: String): LinkProperties {
        this.feature = feature
        return this
    }

    fun setCampaign(campaign: String): LinkProperties {
        this.campaign = campaign
        return this
    }

    fun addControlParameter(key: String, value: String): LinkProperties {
        controlParams[key] = value
        return this
    }
}
