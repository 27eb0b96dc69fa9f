/*
 * Shows a privacy page with a back button that finishes it, colouring the status and navigation
 * bars through ImmersionBar and padding the title view below the status bar. The activity exposes
 * itself through instance, which is set on create and never cleared in this class. Each time it
 * resumes, it sets the print flags of MainFragment and ServerListFragment to false.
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

class PrivacyActivity : AppCompatActivity() {

    companion object{
        var instance: PrivacyActivity? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_privacy)
        ImmersionBar.with(this).navigationBarColor(R.color.color_212429)
            .keyboardEnable(false)
            .fitsSystemWindows(true)
            .titleBar(findViewById<View>(R.id.title))
            .statusBarColor(R.color.color_212429)
            .init()
        findViewById<ImageView>(R.id.back).setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    override fun onResume() {
        super.onResume()
        MainFragment.needPrintMainAll = false
        ServerListFragment.setNeedPrintServerList(false)
    }

}
