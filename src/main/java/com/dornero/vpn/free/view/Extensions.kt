/*
 * Converts a value in density-independent pixels to pixels using the system display density.
 */
package com.dornero.vpn.free.view

import android.content.res.Resources
import android.util.TypedValue

fun getPx(dipValue: Float): Float {
    val displayMetrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, displayMetrics)
}
