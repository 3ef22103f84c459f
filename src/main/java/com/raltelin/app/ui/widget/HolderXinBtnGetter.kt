/*
 * Finds the xinBtn view in a Holder's item view; xinBtnLookup creates the getter and returns its
 * result.
 */
package com.raltelin.app.ui.widget

import android.view.View
import com.raltelin.app.R

private class HolderXinBtnGetter(private val holder: PinglunLayout.Holder) : Function0<View> {
    override fun invoke(): View = holder.view.findViewById(R.id.xinBtn)
}

internal fun xinBtnLookup(holder: PinglunLayout.Holder) = HolderXinBtnGetter(holder)()
