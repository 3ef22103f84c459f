/*
 * Binds the layout's datas list to a RecyclerView. Each row inflates pinglun_item into a
 * layout.Holder, and binding stores the position in the holder before calling update. The item
 * count always mirrors datas.size, so any change to datas must be followed by a notify call, as
 * LoadPinglunCallback does.
 */
package com.raltelin.app.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.raltelin.app.R

internal class PinglunAdapter (private val layout: PinglunLayout) :
    RecyclerView.Adapter<PinglunLayout.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinglunLayout.Holder {

        val view: View =
            LayoutInflater.from(layout.context).inflate(R.layout.pinglun_item, parent, false)

        return layout.Holder(view)
    }

    override fun getItemCount(): Int {
        return layout.datas.size
    }

    override fun onBindViewHolder(holder: PinglunLayout.Holder, position: Int) {
        holder.pos = position
        holder.update()
    }
}
