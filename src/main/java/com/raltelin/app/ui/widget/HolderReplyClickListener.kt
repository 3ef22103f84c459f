/*
 * Makes a tapped top-level comment the reply target: stores its id and this holder on the layout,
 * puts the nick in the input hint, focuses the input and requests the keyboard.
 */
package com.raltelin.app.ui.widget

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.raltelin.app.R

private class HolderReplyClickListener(private val holder: PinglunLayout.Holder) : View.OnClickListener {
	override fun onClick(v: View?) {
		val pinglun = holder.layout.datas[holder.pos]
		holder.layout.hftid = pinglun.id
		// For a top-level comment the reply target and its root are the same id.
		holder.layout.hfrtid = (pinglun.id)
		// A non-null hfhod makes AddPinglunDoneRunnable reload only this holder's replies.
		holder.layout.hfhod = holder
		holder.layout.findViewById<EditText>(R.id.pinglunEdit).hint = "回复 @" + pinglun.nick
		holder.layout.findViewById<EditText>(R.id.pinglunEdit).requestFocus()
		val imm = holder.layout.imm
		imm?.showSoftInput(holder.layout.findViewById<EditText>(R.id.pinglunEdit), InputMethodManager.SHOW_IMPLICIT)
	}
}

internal fun createHolderLineLytClickListener(holder: PinglunLayout.Holder): View.OnClickListener = HolderReplyClickListener(holder)
