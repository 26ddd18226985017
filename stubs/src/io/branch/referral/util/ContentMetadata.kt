// Stand-in for the Branch SDK's ContentMetadata: the custom key/value data a link carries.
package io.branch.referral.util

class ContentMetadata {
    val customMetadata = LinkedHashMap<String, String>()

    fun addCustomMetadata(key: String, value: String): ContentMetadata {
        customMetadata[key] = value
        return this
    }
}
