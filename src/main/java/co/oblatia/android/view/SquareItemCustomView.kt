/*
 * A LinearLayout whose onMeasure reuses the width spec for both dimensions, so an exact 200 px
 * width also yields an exact 200 px height.
 */
package co.oblatia.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class SquareItemCustomView: LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyle:Int) : super(context, attributeSet, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // height follows the width spec to keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
