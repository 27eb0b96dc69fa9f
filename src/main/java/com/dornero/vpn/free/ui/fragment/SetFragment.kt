/*
 * Shows the settings tab. It inflates its layout, offsets the toolbar below the status bar, and
 * sets the navigation bar colour. It also wires the terms and privacy rows to open TermsActivity
 * and PrivacyActivity.
 */
package com.dornero.vpn.free.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import com.dornero.vpn.free.R
import com.dornero.vpn.free.databinding.FragmentSetBinding
import com.dornero.vpn.free.ui.PrivacyActivity
import com.dornero.vpn.free.ui.TermsActivity

class SetFragment : Fragment() {
    lateinit var binding: FragmentSetBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_set, container, false)
        // The toolbar is offset before initViews applies the bar colours. Both calls happen during
        // view creation, so they rerun each time the view is recreated.
        ImmersionBar.setTitleBar(this, binding.toolbar)
        initViews()
        return binding.root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    private fun initViews() {
        ImmersionBar.with(this).navigationBarColor(R.color.color_212429).keyboardEnable(false).init()

        binding.tetms.setOnClickListener {
            startActivity(Intent(activity,TermsActivity::class.java))
        }

        binding.privacy.setOnClickListener {
            startActivity(Intent(activity,PrivacyActivity::class.java))
        }

    }

}
