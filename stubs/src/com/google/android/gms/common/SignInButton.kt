// Stand-in for Google Play services' SignInButton: a plain button whose colours follow the scheme the
// app picks (dark: white text on blue, light: dark text on white).
package com.google.android.gms.common

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class SignInButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {
    init {
        if (text.isNullOrEmpty()) text = "Sign in with Google"
        setColorScheme(COLOR_LIGHT)
    }

    fun setColorScheme(colorScheme: Int) {
        if (colorScheme == COLOR_DARK) {
            setBackgroundColor(Color.rgb(66, 133, 244))
            setTextColor(Color.WHITE)
        } else {
            setBackgroundColor(Color.WHITE)
            setTextColor(Color.DKGRAY)
        }
    }

    companion object {
        const val COLOR_DARK = 0
        const val COLOR_LIGHT = 1
        const val COLOR_AUTO = 2
    }
}
