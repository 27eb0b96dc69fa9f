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
    private val leftView = textView(Gravity.START or Gravity.CENTER_VERTICAL)
    private val centerView = textView(Gravity.CENTER)
    private val rightView = textView(Gravity.END or Gravity.CENTER_VERTICAL)

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(32, 0, 32, 0)
    }

    private fun textView(textGravity: Int) = TextView(context).apply {
        gravity = textGravity
        setTextColor(Color.WHITE)
        compoundDrawablePadding = 16
        addView(this, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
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
