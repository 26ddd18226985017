// Stand-in for the Facebook SDK's exception type.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
