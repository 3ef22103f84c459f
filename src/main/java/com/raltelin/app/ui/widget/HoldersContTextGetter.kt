/*
 * Finds the contTxt TextView in a Holders item view, the reply-row counterpart of
 * HolderContTextGetter; holdersContTextLookup invokes it immediately.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HoldersContTextGetter(private val holders: PinglunLayout.Holders) : Function0<TextView> {
    override fun invoke(): TextView
            = holders.view.findViewById(R.id.contTxt)
}

internal fun holdersContTextLookup(holders: PinglunLayout.Holders) = HoldersContTextGetter(holders)()
