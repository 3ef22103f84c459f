/*
 * Makes a tapped reply the reply target. hftid gets the reply's id and hfrtid gets the id of the
 * root comment at prt.pos in datas. hfhod gets the parent Holder, so a later reload refreshes that
 * parent's replies. The hint, focus and keyboard are then set as for top-level comments.
 */
package com.raltelin.app.ui.widget

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.raltelin.app.R

private class HoldersReplyClickListener(private val holders: PinglunLayout.Holders) : View.OnClickListener {
	override fun onClick(v: View?) {
		val pinglun = holders.plhfs[holders.pos]
		val rootPinglun = holders.layout.datas[holders.prt.pos]
		holders.layout.hftid = (pinglun.id)
		holders.layout.hfrtid = (rootPinglun.id)
		holders.layout.hfhod = holders.prt
		holders.layout.findViewById<EditText>(R.id.pinglunEdit).hint = "回复 @" + pinglun.nick
		holders.layout.findViewById<EditText>(R.id.pinglunEdit).requestFocus()
		val imm = holders.layout.imm
		imm?.showSoftInput(holders.layout.findViewById<EditText>(R.id.pinglunEdit), InputMethodManager.SHOW_IMPLICIT)
	}
}

internal fun createHoldersLineLytClickListener(holders: PinglunLayout.Holders): View.OnClickListener = HoldersReplyClickListener(holders)
