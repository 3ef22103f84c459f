/*
 * createPinglunLytClickListener returns this single shared object on every call, and its onClick
 * ignores the view it is given.
 */
package com.raltelin.app.ui.widget

import android.view.View

internal object PinglunLytClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Intentionally does nothing
    }
}

internal fun createPinglunLytClickListener() = PinglunLytClickListener
