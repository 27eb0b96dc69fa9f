/*
 * Sets up MainFragment's horizontal traffic list with trafficAdapter, hides the ad view at the
 * start, and applies immersive bar styling with binding.title as the title bar.
 */
package com.dornero.vpn.free.ui.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.ImmersionBar
import com.dornero.vpn.free.R

internal fun MainFragment.initView() {
    binding.recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    binding.recyclerView.adapter = trafficAdapter
    binding.adView.visibility = View.GONE
    ImmersionBar.with(this).navigationBarColor(R.color.color_212429).keyboardEnable(false).titleBar(binding.title).init()
}
