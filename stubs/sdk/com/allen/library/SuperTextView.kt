/*
 * Stand-in for SuperTextView (not served): a row with a left, a centre and a right text, each
 * setter returning the view so that calls chain.
 */
package com.allen.library

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SuperTextView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    // the left and right texts take the width they need, the centre text the rest
    private val leftView = textView(Gravity.START or Gravity.CENTER_VERTICAL, LayoutParams.WRAP_CONTENT, 0f)
    private val centerView = textView(Gravity.CENTER, 0, 1f)
    private val rightView = textView(Gravity.END or Gravity.CENTER_VERTICAL, LayoutParams.WRAP_CONTENT, 0f)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(32, 0, 32, 0)
    }

    private fun textView(textGravity: Int, width: Int, weight: Float) = TextView(context).apply {
        gravity = textGravity
        setTextColor(Color.WHITE)
        compoundDrawablePadding = 16
        addView(this, LayoutParams(width, LayoutParams.MATCH_PARENT, weight))
    }

    fun setLeftString(text: String?): SuperTextView {
        leftView.text = text
        return this
    }

    fun setCenterString(text: String?): SuperTextView {
        centerView.text = text
        return this
    }

    fun setRightString(text: String?): SuperTextView {
        rightView.text = text
        return this
    }

    fun setLeftTvDrawableLeft(drawable: Drawable?): SuperTextView {
        leftView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        return this
    }

    fun setCenterTvDrawableLeft(drawable: Drawable?): SuperTextView {
        centerView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        return this
    }
}
