/*
 * Shows centered DialogX custom dialogs built from fixed layouts, one for loading and one for a
 * connect error. Each call shows a new dialog and returns it to the caller.
 */
package com.dornero.vpn.free.utils

import android.view.View
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.OnBindView
import com.dornero.vpn.free.R

object DialogUtils {
    fun showLoadingDialog(): CustomDialog {
        return CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_loading) {
            // No views are bound, so the layout appears exactly as inflated.
            override fun onBind(dialog: CustomDialog?, v: View?) {

            }
        }).setAlign(CustomDialog.ALIGN.CENTER)
    }

    fun showConnectErrorDialog(): CustomDialog {
        return CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_connect_error) {
            override fun onBind(dialog: CustomDialog?, v: View?) {

            }
        }).setAlign(CustomDialog.ALIGN.CENTER)
    }
}
