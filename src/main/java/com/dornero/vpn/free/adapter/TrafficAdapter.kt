/*
 * Shows each Long traffic sample as a progress bar whose scale depends on which size band the
 * sample falls in.
 */
package com.dornero.vpn.free.adapter

import android.widget.ProgressBar

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dornero.vpn.free.R

import java.util.ArrayList

class TrafficAdapter(list: ArrayList<Long>) :
    BaseQuickAdapter<Long, BaseViewHolder>(R.layout.item_traffic, list) {

    /**
     * Counts only the entries in data.
     */
    override fun getItemCount() = data.size

    override fun convert(holder: BaseViewHolder, item: Long) {
        val progressBar = holder.getView<ProgressBar>(R.id.progress)
        // > 300 KB
        if (item >= 300 * 1024) {
            //1MB = 2^20B
            progressBar.max = 100
            progressBar.progress = 100
        }
        // The four ranges are disjoint and cover every Long, so exactly one branch sets both
        // values; recycled rows need both reset each time.
        if (item <= 0) {
            progressBar.max = 100
            progressBar.progress = 0
        }
        // < 1KB and > 0
        if (item in 1..1023) {
            progressBar.max = 1024
            progressBar.progress = item.toInt()
        }
        if (item >= 1024 && item < 300 * 1024) {
            // max is set before progress so the value is not clamped to a smaller max left by a
            // recycled row; 2048 bytes gives 2048 of 307200, under 1%.
            progressBar.max = 300 * 1024
            progressBar.progress = item.toInt()
        }
    }
}
