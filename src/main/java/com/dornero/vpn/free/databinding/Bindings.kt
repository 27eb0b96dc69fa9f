/*
 * Each class takes the root of one inflated layout and looks up its child views by id once, when
 * it is built, so the code and tests then read plain fields. Every field has a non-null Kotlin
 * type, so Kotlin checks each result as it is assigned. If a layout lacks one of these ids,
 * building the binding throws a NullPointerException rather than failing later. A view of a
 * different class throws a ClassCastException at the same point.
 */
package com.dornero.vpn.free.databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.allen.library.SuperTextView
import com.dornero.vpn.free.R
import com.dornero.vpn.free.view.ConnectView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * The binding classes of the layouts that DataBindingUtil inflates, one per layout and named
 * from it (fragment_main -> FragmentMainBinding), each holding the views the code reads.
 */
class ActivitySplashBinding(root: View) : ViewDataBinding(root) {
    /**
     * The splash reads only its progress bar.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
}

/**
 * The tests switch tabs by clicking serverListTab, mainTab and mainSetTab; mainTabBg is only
 * looked up here.
 */
class ActivityMainBinding(root: View) : ViewDataBinding(root) {
    val serverListTab: ImageView = root.findViewById(R.id.serverListTab)
    val mainTab: View = root.findViewById(R.id.mainTab)
    val mainTabBg: ImageView = root.findViewById(R.id.mainTabBg)
    val mainSetTab: ImageView = root.findViewById(R.id.mainSetTab)
}

/**
 * The result screen colours rootView by the outcome (green after a connect) and fills stateDes
 * with the message. It shows the native ad in adView and hides placeView once the ad is in place.
 * Clicking the superText row leads back to the server list.
 */
class ActivityResultBinding(root: View) : ViewDataBinding(root) {
    val rootView: View = root.findViewById(R.id.rootView)
    val back: ImageView = root.findViewById(R.id.back)
    val StateImageView: ImageView = root.findViewById(R.id.StateImageView)
    val stateDes: TextView = root.findViewById(R.id.stateDes)
    val superText: SuperTextView = root.findViewById(R.id.superText)
    val placeView: View = root.findViewById(R.id.placeView)
    val adView: NativeAdView = root.findViewById(R.id.adView)
    val mediaView: MediaView = root.findViewById(R.id.mediaView)
    val adIcon: ImageView = root.findViewById(R.id.adIcon)
    val adName: TextView = root.findViewById(R.id.adName)
    val adDes: TextView = root.findViewById(R.id.adDes)
    val installTextView: TextView = root.findViewById(R.id.installTextView)
}

/**
 * connectView takes the connect and disconnect taps; up, down and total show the current traffic
 * rates. The ad fields make up the home native ad.
 */
class FragmentMainBinding(root: View) : ViewDataBinding(root) {
    val title: View = root.findViewById(R.id.title)
    val countryIcon: ImageView = root.findViewById(R.id.countryIcon)
    val countryName: TextView = root.findViewById(R.id.countryName)
    val connectView: ConnectView = root.findViewById(R.id.connectView)
    val up: TextView = root.findViewById(R.id.up)
    val down: TextView = root.findViewById(R.id.down)
    val total: TextView = root.findViewById(R.id.total)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val adView: NativeAdView = root.findViewById(R.id.adView)
    val adIcon: ImageView = root.findViewById(R.id.adIcon)
    val adName: TextView = root.findViewById(R.id.adName)
    val adDes: TextView = root.findViewById(R.id.adDes)
    val installTextView: TextView = root.findViewById(R.id.installTextView)
}

/**
 * When the chosen country is already connected, connectButton is disabled and the text of its
 * child at index 1 reads "Connected".
 */
class FragmentServerListBinding(root: View) : ViewDataBinding(root) {
    val title: View = root.findViewById(R.id.title)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val connectButton: SuperTextView = root.findViewById(R.id.connectButton)
}

/**
 * Only these three views of the settings layout are looked up.
 */
class FragmentSetBinding(root: View) : ViewDataBinding(root) {
    val toolbar: View = root.findViewById(R.id.toolbar)
    val tetms: View = root.findViewById(R.id.tetms)
    val privacy: View = root.findViewById(R.id.privacy)
}
