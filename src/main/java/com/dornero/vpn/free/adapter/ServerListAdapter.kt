/*
 * Binds each CountryItem to a server-list row: its name, an icon looked up by name, and a mark
 * area driven by the isChecked, isConnected and isConnecting flags. Rows are recycled, so each
 * bind resets the background and decides the mark area again, and later flag checks override
 * earlier ones.
 */
package com.dornero.vpn.free.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dornero.vpn.free.R
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.utils.ServerListUtils

import java.util.ArrayList

class ServerListAdapter(list: ArrayList<CountryItem>) :
    BaseQuickAdapter<CountryItem, BaseViewHolder>(R.layout.item_server_list, list) {
    override fun convert(holder: BaseViewHolder, item: CountryItem) {

        holder.setImageResource(R.id.serverIcon, R.mipmap.ic_launcher)
        holder.setText(R.id.serverName, item.name)
        holder.setImageResource(R.id.serverIcon, ServerListUtils.getIconV2(item.name))
        // With no flag set, only the container is hidden; its children may keep an earlier item's
        // visibility but stay unseen inside it. A row that is only connecting is hidden here and
        // shown again below.
        if (!item.isConnected&&!item.isChecked){
            holder.getView<RelativeLayout>(R.id.markLayout).visibility = View.GONE
        }
        // Applied on every bind so a recycled row that was checked does not keep the lighter
        // highlight.
        holder.itemView.setBackgroundColor(Color.parseColor("#212429"))
        if (item.isChecked) {
            holder.getView<RelativeLayout>(R.id.markLayout).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.serverListSelectedMark).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.connected_Mark).visibility = View.GONE
            holder.itemView.setBackgroundColor(Color.parseColor("#3C4047"))
            holder.getView<ProgressBar>(R.id.connectingMark).visibility = View.GONE
        }
        // Runs after the checked branch, so a checked and connected item shows the connected text
        // without the tick but keeps the lighter background.
        if (item.isConnected) {
            holder.getView<RelativeLayout>(R.id.markLayout).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.serverListSelectedMark).visibility = View.GONE
            holder.getView<TextView>(R.id.connected_Mark).visibility = View.VISIBLE
            holder.getView<ProgressBar>(R.id.connectingMark).visibility = View.GONE
        }
        // Last branch, so connecting wins over both earlier states and only the spinner shows.
        if (item.isConnecting) {
            holder.getView<RelativeLayout>(R.id.markLayout).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.serverListSelectedMark).visibility = View.GONE
            holder.getView<TextView>(R.id.connected_Mark).visibility = View.GONE
            holder.getView<ProgressBar>(R.id.connectingMark).visibility = View.VISIBLE
        }
    }
}
