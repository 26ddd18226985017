// Stand-in for the Branch SDK's error: a message and a code.
package io.branch.referral

class BranchError(private val failMessage: String, val errorCode: Int) {
    val message: String
        get() = failMessage

    override fun toString(): String = failMessage

    companion object {
        const val ERR_BRANCH_NO_CONNECTIVITY = -113
    }
}
