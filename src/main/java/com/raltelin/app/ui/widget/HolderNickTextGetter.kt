/*
 * Finds the nick TextView inside a Holder's item view; nickTextLookup creates this getter and
 * returns the view it finds.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HolderNickTextGetter(private val holder: PinglunLayout.Holder) : Function0<TextView> {
    override fun invoke(): TextView
            = holder.view.findViewById(R.id.nick)
}

internal fun nickTextLookup(holder: PinglunLayout.Holder) = HolderNickTextGetter(holder)()
