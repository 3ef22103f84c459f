/*
 * Finds the xinTxt TextView in a Holders item view; holdersXinTxtLookup builds this getter and
 * returns the view directly.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HoldersXinTxtGetter(private val holders: PinglunLayout.Holders) : Function0<TextView> {
    override fun invoke(): TextView = holders.view.findViewById(R.id.xinTxt)
}

internal fun holdersXinTxtLookup(holders: PinglunLayout.Holders) = HoldersXinTxtGetter(holders)()
