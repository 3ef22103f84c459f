/*
 * Handles clicks on a Holders xinBtn: the reply at pos in plhfs goes to zanPinglun with a null
 * Holder and this Holders, only when zaned equals false.
 */
package com.raltelin.app.ui.widget

import android.view.View

private class HoldersZanClickListener(private val holders: PinglunLayout.Holders) : View.OnClickListener {

	override fun onClick(v: View?) {
		val pinglun = holders.plhfs[holders.pos]
		if (pinglun.zaned == false) {
			holders.layout.zanPinglun(pinglun, null, holders)
		}
	}
}

internal fun createHoldersXinBtnClickListener(holders: PinglunLayout.Holders): View.OnClickListener = HoldersZanClickListener(holders)
