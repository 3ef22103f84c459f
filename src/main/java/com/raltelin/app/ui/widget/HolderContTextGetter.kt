/*
 * Finds the contTxt TextView inside a Holder's item view; contTextLookup creates the getter and
 * invokes it immediately.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HolderContTextGetter(private val holder: PinglunLayout.Holder) : Function0<TextView> {
    override fun invoke(): TextView
            = holder.view.findViewById(R.id.contTxt)
}

internal fun contTextLookup(holder: PinglunLayout.Holder) = HolderContTextGetter(holder)()
