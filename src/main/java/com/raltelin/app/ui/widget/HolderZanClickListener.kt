/*
 * Handles clicks on a Holder's xinBtn: the comment at holder.pos goes to zanPinglun with this
 * holder and a null Holders, only when its zaned equals false.
 */
package com.raltelin.app.ui.widget

import android.view.View

private class HolderZanClickListener(private val holder: PinglunLayout.Holder) : View.OnClickListener {
	override fun onClick(v: View?) {
		val pinglun = holder.layout.datas[holder.pos]
		if (pinglun.zaned == false) {
			holder.layout.zanPinglun(pinglun, holder, null)
		}
	}
}

internal fun createHolderXinBtnClickListener(holder: PinglunLayout.Holder): View.OnClickListener = HolderZanClickListener(holder)
