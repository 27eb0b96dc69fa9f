/*
 * Shows the terms screen with dark status and navigation bars and a back button that closes it.
 * onCreate publishes the activity through the static instance and onDestroy clears it, which lets
 * ResultActivity close this screen from outside. Each resume turns off the print flags on
 * MainFragment and ServerListFragment.
 */
package com.dornero.vpn.free.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.ui.fragment.ServerListFragment

class TermsActivity : AppCompatActivity() {

    companion object {
        /**
         * Only this class can write it; the value is null whenever no terms screen is alive.
         */
        var instance : TermsActivity? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_terms)
        ImmersionBar.with(this)
            .navigationBarColor(R.color.color_212429)
            .keyboardEnable(false)
            .fitsSystemWindows(true)
            .titleBar(findViewById<View>(R.id.title))
            .statusBarColor(R.color.color_212429).init()

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from another screen, so the flags stay
        // off while terms are shown.
        MainFragment.needPrintMainAll = false
        ServerListFragment.setNeedPrintServerList(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
