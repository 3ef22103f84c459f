/*
 * Finds the hfLyt view in a Holder's item view; hfLytLookup builds the getter and calls it
 * immediately.
 */
package com.raltelin.app.ui.widget

import android.view.View
import com.raltelin.app.R

private class HolderHfLytGetter(private val holder: PinglunLayout.Holder) : Function0<View> {
	override fun invoke(): View = holder.view.findViewById(R.id.hfLyt)
}

internal fun hfLytLookup(holder: PinglunLayout.Holder) = HolderHfLytGetter(holder)()
