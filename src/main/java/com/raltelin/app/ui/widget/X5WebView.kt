/*
 * Declares a WebView whose constructors all replace the caller's context with one built by
 * getFixedContext before the superclass runs.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

class X5WebView: WebView {
    private val TAG = this.javaClass.simpleName

    companion object{
        /**
        * 获取Context
        */
        fun getFixedContext(context: Context): Context {
            // The result is a context derived from the given one but overridden with a newly
            // constructed, empty Configuration.
            return context.createConfigurationContext(Configuration())
        }
    }

    constructor(ctx: Context) : super(getFixedContext(ctx)) {
        initView(null)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(getFixedContext(ctx), attrs) {
        initView(attrs)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(getFixedContext(ctx), attrs, defStyleAttr) {
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet?) {
    }
}
