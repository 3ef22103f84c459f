/*
 * Finds the lineLyt view in a Holders item view; holdersLineLytLookup builds the getter and
 * returns the view at once.
 */
package com.raltelin.app.ui.widget

import android.view.View
import com.raltelin.app.R

private class HoldersLineLytGetter(private val holders: PinglunLayout.Holders) : Function0<View> {
    override fun invoke(): View
            = holders.view.findViewById(R.id.lineLyt)
}

internal fun holdersLineLytLookup(holders: PinglunLayout.Holders) = HoldersLineLytGetter(holders)()
