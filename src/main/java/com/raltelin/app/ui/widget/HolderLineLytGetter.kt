/*
 * Finds the lineLyt view in a Holder's item view; lineLytLookup creates this getter and invokes it
 * right away.
 */
package com.raltelin.app.ui.widget

import android.view.View
import com.raltelin.app.R

private class HolderLineLytGetter(private val holder: PinglunLayout.Holder) : Function0<View> {
    override fun invoke(): View
            = holder.view.findViewById(R.id.lineLyt)
}

internal fun lineLytLookup(holder: PinglunLayout.Holder) = HolderLineLytGetter(holder)()
