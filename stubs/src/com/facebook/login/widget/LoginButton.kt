// Stand-in for the Facebook SDK's LoginButton: a plain button showing the login text the app sets.
package com.facebook.login.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

open class LoginButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {
    fun setLoginText(loginText: String?) {
        text = loginText
    }
}
