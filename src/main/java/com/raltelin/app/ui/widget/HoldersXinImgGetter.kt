/*
 * Finds the xinImg ImageView in a Holders item view; holdersXinImgLookup builds this getter and
 * returns its found view.
 */
package com.raltelin.app.ui.widget

import android.widget.ImageView
import com.raltelin.app.R

private class HoldersXinImgGetter(private val holders: PinglunLayout.Holders) : Function0<ImageView> {
	override fun invoke(): ImageView = holders.view.findViewById(R.id.xinImg)
}

internal fun holdersXinImgLookup(holders: PinglunLayout.Holders) = HoldersXinImgGetter(holders)()
