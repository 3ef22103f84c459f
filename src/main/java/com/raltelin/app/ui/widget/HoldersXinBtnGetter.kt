/*
 * Finds the xinBtn view in a Holders item view; holdersXinBtnLookup creates the getter and calls
 * it at once.
 */
package com.raltelin.app.ui.widget

import android.view.View
import com.raltelin.app.R

private class HoldersXinBtnGetter(private val holders: PinglunLayout.Holders) : Function0<View> {
    override fun invoke(): View = holders.view.findViewById(R.id.xinBtn)
}

internal fun holdersXinBtnLookup(holders: PinglunLayout.Holders) = HoldersXinBtnGetter(holders)()
