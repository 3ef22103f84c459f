package com.raltelin.app.ui.widget

import android.view.View

private class HolderReloadClickListener(private val holder: PinglunLayout.Holder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // While another load is pending, loadHfPinglun would skip this one.
        if (holder.layout.isreq) return
        // Stays shown until HfPinglunCallback hides it or sets the count text on error.
        holder.hfTxt.text = "----加载中----"
        // Always reloads from page 1.
        holder.loadHfPinglun(1)
    }
}

internal fun createHolderHfTxtClickListener(holder: PinglunLayout.Holder): View.OnClickListener = HolderReloadClickListener(holder)
