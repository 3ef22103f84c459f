/*
 * Finds the hfRecyView RecyclerView inside a Holder's item view; hfRecyViewLookup constructs the
 * getter and returns its invoke result directly.
 */
package com.raltelin.app.ui.widget

import androidx.recyclerview.widget.RecyclerView
import com.raltelin.app.R

private class HolderHfRecyViewGetter(private val holder: PinglunLayout.Holder) : Function0<RecyclerView> {
	override fun invoke(): RecyclerView = holder.view.findViewById(R.id.hfRecyView)
}

internal fun hfRecyViewLookup(holder: PinglunLayout.Holder) = HolderHfRecyViewGetter(holder)()
