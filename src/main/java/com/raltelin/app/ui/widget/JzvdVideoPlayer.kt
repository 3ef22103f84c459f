/*
 * Extends the JzvdStd player so that a finished video clicks its start button again; both
 * constructors call initView after the parent setup.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.util.AttributeSet
import cn.jzvd.JzvdStd

class JzvdVideoPlayer : JzvdStd {
    constructor(ctx: Context) : super(ctx){
        initView(ctx)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx,attrs){
        initView(ctx)
    }

    private fun initView(ctx: Context) {
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        // Restart playback once the video has finished
        startButton?.performClick()
    }
}
