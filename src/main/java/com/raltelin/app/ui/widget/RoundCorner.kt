/*
 * A FrameLayout that inflates round_corner_imageview into itself from every constructor and passes
 * text to and from that layout's lnText TextView. Both accessors look up lnText again on each
 * call, so they depend on the inflated layout containing that view.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.raltelin.app.R

class RoundCorner:FrameLayout {

    private val TAG = this.javaClass.simpleName
    constructor(ctx: Context) : super(ctx) {
        initView(ctx, null)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        initView(ctx, attrs)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        ctx,
        attrs,
        defStyleAttr
    ) {
        initView(ctx, attrs)
    }


    private fun initView(ctx: Context, attrs: AttributeSet?) {
        // Passing this as the root attaches the inflated views directly as children of this frame.
        LayoutInflater.from(ctx).inflate(R.layout.round_corner_imageview,this)
    }

    fun setText(s:String){
       findViewById<TextView>(R.id.lnText).setText(s)
    }
    fun getText():String?{
        return findViewById<TextView>(R.id.lnText).text?.toString()
    }

}
