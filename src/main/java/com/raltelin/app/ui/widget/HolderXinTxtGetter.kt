/*
 * Finds the xinTxt TextView in a Holder's item view; xinTxtLookup builds this getter and returns
 * the view.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HolderXinTxtGetter(private val holder: PinglunLayout.Holder) : Function0<TextView> {
    override fun invoke(): TextView = holder.view.findViewById(R.id.xinTxt)
}

internal fun xinTxtLookup(holder: PinglunLayout.Holder) = HolderXinTxtGetter(holder)()
