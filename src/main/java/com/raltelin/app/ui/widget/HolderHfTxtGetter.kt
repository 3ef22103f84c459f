/*
 * Finds the hfTxt TextView in a Holder's item view; hfTxtLookup creates the getter and returns the
 * found view.
 */
package com.raltelin.app.ui.widget

import android.widget.TextView
import com.raltelin.app.R

private
class HolderHfTxtGetter(private val holder: PinglunLayout.Holder) : Function0<TextView> {

    override fun invoke(): TextView = holder.view.findViewById(R.id.hfTxt)
}

internal fun hfTxtLookup(holder: PinglunLayout.Holder) = HolderHfTxtGetter(holder)()
