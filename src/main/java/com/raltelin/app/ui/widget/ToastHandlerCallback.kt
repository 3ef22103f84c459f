/*
 * Shows a short toast for handlerm messages whose what equals MSGWT_TOAST and whose obj text is
 * not blank, and ignores all others. Any exception, such as one from a null msg, is swallowed.
 * Returning true marks every message as handled.
 */
package com.raltelin.app.ui.widget

import android.os.Handler
import android.os.Message
import android.widget.Toast

import org.apache.commons.lang3.StringUtils

internal class ToastHandlerCallback
    (private val layout: PinglunLayout) : Handler.Callback {

    override fun handleMessage(msg: Message?): Boolean {
        try {
            if ((msg!!.what == layout.MSGWT_TOAST) && StringUtils.isNotBlank(msg.obj.toString())) {

                Toast.makeText(layout.context, msg.obj.toString(), Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
        }
        return true
    }
}

internal fun createHandlerCallback(layout: PinglunLayout) = ToastHandlerCallback(layout)
