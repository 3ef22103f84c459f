/*
 * Finds the xinImg ImageView in a Holder's item view; xinImgLookup builds the getter and invokes
 * it at once.
 */
package com.raltelin.app.ui.widget

import android.widget.ImageView
import com.raltelin.app.R

private class HolderXinImgGetter(private val holder: PinglunLayout.Holder) : Function0<ImageView> {
	override fun invoke(): ImageView = holder.view.findViewById(R.id.xinImg)
}

internal fun xinImgLookup(holder: PinglunLayout.Holder) = HolderXinImgGetter(holder)()
