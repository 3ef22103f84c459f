/*
 * Finds the nick TextView in a Holders item view, matching the Holder version;
 * holdersNickTextLookup creates the getter and calls it once.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private class HoldersNickTextGetter(private val holders: PinglunLayout.Holders) : Function0<TextView> {
    override fun invoke(): TextView
            = holders.view.findViewById(R.id.nick)
}

internal fun holdersNickTextLookup(holders: PinglunLayout.Holders) = HoldersNickTextGetter(holders)()
