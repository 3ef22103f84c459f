/*
 * createHoldersProfileImgClickListener returns the same singleton listener for every Holders,
 * since the object keeps no per-row state.
 */
package com.raltelin.app.ui.widget

import android.view.View

private object HoldersProfileImgClickListener : View.OnClickListener {

	override fun onClick(v: View?) {
	}
}

internal fun createHoldersProfileImgClickListener(): View.OnClickListener = HoldersProfileImgClickListener
