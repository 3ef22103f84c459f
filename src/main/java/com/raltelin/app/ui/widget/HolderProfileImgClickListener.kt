/*
 * Click handling for a Holder's profile image: createHolderProfileImgClickListener binds the
 * holder, and each click indexes the layout's datas by holder.pos.
 */
package com.raltelin.app.ui.widget

import android.view.View

private class HolderProfileImgClickListener(private val holder: PinglunLayout.Holder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val pinglun = holder.layout.datas[holder.pos]
    }
}

internal fun createHolderProfileImgClickListener(holder: PinglunLayout.Holder): View.OnClickListener = HolderProfileImgClickListener(holder)
