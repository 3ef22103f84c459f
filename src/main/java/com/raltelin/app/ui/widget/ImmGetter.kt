/*
 * Looks up the InputMethodManager system service through the layout's context, and createImm
 * builds the getter and calls it at once to return the manager.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.view.inputmethod.InputMethodManager

internal class ImmGetter
    (private val layout: PinglunLayout) : () -> InputMethodManager {
    override fun invoke(): InputMethodManager {

        return layout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
}

internal fun createImm(layout: PinglunLayout) = ImmGetter(layout)()
