// Stand-in for Google Play services' ApiException: a failed call with its status code
// (e.g. 12501 when sign-in was cancelled).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String? = null) : Exception("$statusCode: ${message ?: ""}")
