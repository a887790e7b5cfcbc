/*
 * Styles a text view as the primary button: when its context is a KSRootActivity, the init block
 * reads colors, font, size and padding from that activity's app configuration; in any other
 * context no styling is applied.
 */
package com.evdarix.mlks.core.ui.form

import android.graphics.drawable.PaintDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.evdarix.mlks.core.KSRootActivity
import android.content.Context

@Suppress("unused")
class KSButtonPrimary

@JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(ctx, attrs, defStyleAttr) {

    init {
        // Styling is only applied when hosted in a KSRootActivity, which provides the theme configuration
        (context as? KSRootActivity)?.let {
            val configuration = it.getAppConfiguration()
            val defaultPadding = configuration.themeDefaultPadding(it)
            // Vertical padding is half the default, rounded: a default of 15 px gives 8 px top and
            // bottom, while left and right stay 15 px.
            val verticalPadding = Math.round(defaultPadding / 2F)
            val horizontalPadding = defaultPadding

            val paintDrawable = PaintDrawable(configuration.themePrimaryButtonBackgroundColor(context))
            // The corner radius is 3 dp converted to pixels, for example 9 px at density 3.
            paintDrawable.setCornerRadius(3 * resources.displayMetrics.density)

            background = paintDrawable
            textSize = configuration.themePrimaryButtonFontSize()
            typeface = configuration.themePrimaryButtonFontFace(it)
            setTextColor(configuration.themePrimaryButtonTextColor())
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
    }
}
