/*
 * Exposes two methods to WebView JavaScript through @JavascriptInterface: one returns the value of
 * Prisazo.getGoAppXid, the other writes messages to the debug log.
 */
package com.raltelin.app.ui

import android.util.Log
import android.webkit.JavascriptInterface
import prisazo.Prisazo
import org.apache.commons.lang3.StringUtils

class CommJsInterface {

    @JavascriptInterface
    fun getAppXid(): String {
        return Prisazo.getGoAppXid()
    }

    @JavascriptInterface
    fun logd(msg: String?) {
        // isNotBlank skips null, empty and whitespace-only messages.
        if (StringUtils.isNotBlank(msg)) {
            Log.d("dev-CommJsInterface", "jsLogd:" + msg)
        }
    }
}
