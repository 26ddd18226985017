/*
 * Holds a Branch universal object together with its link properties as one value.
 */
package co.oblatia.android.notifications

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties

data class BranchInternalObject(
    val buo: BranchUniversalObject,
    val linkProperties: LinkProperties
)
