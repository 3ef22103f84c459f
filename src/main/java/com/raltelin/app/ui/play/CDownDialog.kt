/*
 * Builds a dialog from the down_dialog layout with the given theme style and keeps its context in
 * ctx; tapping backBtn dismisses it.
 */
package com.raltelin.app.ui.play

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.raltelin.app.R

class CDownDialog : Dialog {
    val ctx: Context
    constructor(ctx: Context, style: Int) : super(ctx, style){
        this.ctx = ctx
        setContentView(R.layout.down_dialog)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { v: View? -> dismiss() }
    }
}
