/*
 * Abstract horizontal row view for a terminal prompt. Every instance gets full width, content
 * height and 2 dp of vertical padding, and subclasses fill the row in init(shell, scheme), which
 * returns the view so calls can be chained.
 */
package com.sollevan.terminal.terminal

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garvaro.ui.editorkit.model.ColorScheme
import com.sollevan.utils.Shell

abstract class PromptStatement @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    abstract fun init(shell: Shell, scheme: ColorScheme): PromptStatement

    protected fun dpToPx(dp: Int): Int {
        val metrics = context.resources.displayMetrics
        // The result is truncated toward zero, so 1 dp at density 0.75 gives 0 px.
        return (dp * metrics.density).toInt()
    }

    init {
        setPadding(dpToPx(0), dpToPx(2), dpToPx(0), dpToPx(2))
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
    }
}
