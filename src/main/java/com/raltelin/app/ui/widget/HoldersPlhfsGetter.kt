/*
 * Returns the reply list of the parent row by indexing the layout's datahfs with prt.pos;
 * plhfsLookup invokes it immediately.
 */
package com.raltelin.app.ui.widget

import com.raltelin.app.bean.UIPinglun
import java.util.LinkedList

private class HoldersPlhfsGetter(private val holders: PinglunLayout.Holders) : Function0<LinkedList<UIPinglun>> {
	override fun invoke(): LinkedList<UIPinglun> = holders.layout.datahfs[holders.prt.pos]
}

internal fun plhfsLookup(holders: PinglunLayout.Holders) = HoldersPlhfsGetter(holders)()
