/*
 * Reloads page 1 of either the top-level comment list or the held reply list, then clears the
 * pinglunEdit input and hides the soft keyboard.
 */
package com.raltelin.app.ui.widget

import android.widget.EditText
import com.raltelin.app.R
import com.raltelin.app.RuisApplication

private class AddPinglunDoneRunnable(private val callback: AddPinglunCallback) : Runnable {

    override fun run() {
        // The reply listeners set hfhod, and null means no reply target, so the whole list
        // reloads.
        if (callback.layout.hfhod == null) {
            callback.layout.loadPinglun(1, false, callback.layout.mTyp, callback.layout.mTid)
        } else {
            callback.layout.hfhod?.loadHfPinglun(1)
        }
        callback.layout.findViewById<EditText>(R.id.pinglunEdit).setText("")
        //隐藏软键盘
        val window = RuisApplication.instance.topActivity?.window
        val it = window?.peekDecorView()
        if (it != null) {
            callback.layout.imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }

    }
}
