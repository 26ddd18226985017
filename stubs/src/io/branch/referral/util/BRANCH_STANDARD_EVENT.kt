// Stand-in for the Branch SDK's standard event names.
package io.branch.referral.util

enum class BRANCH_STANDARD_EVENT(val eventName: String) {
    LOGIN("LOGIN"),
    COMPLETE_REGISTRATION("COMPLETE_REGISTRATION"),
    START_TRIAL("START_TRIAL"),
    SUBSCRIBE("SUBSCRIBE")
}
