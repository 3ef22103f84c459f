/*
 * Handles the HTTP result of posting a comment for a PinglunLayout. Both outcomes first clear the
 * layout's isrequ flag. A 200 status empties the input box, clears the reply targets, restores the
 * send icon, hides the keyboard and reloads the comment list from page 1. Any other status shows
 * the raw response body as a toast. Network errors, and exceptions thrown inside ok, both end in
 * err, which shows a generic failure toast through handlerm.
 */
package com.raltelin.app.ui.widget

import android.os.Message
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.raltelin.app.R

import prisazo.HttpCallback
import prisazo.Response

internal class AddPinglunCallback
    (internal val layout: PinglunLayout) : HttpCallback {

    override fun err(e: Exception?) {
        layout.isrequ = false
        Log.e("ruis-WkVideoListView", "addPinglun url.err", e)

        layout.handlerm.sendMessage(Message().apply {
            what = layout.MSGWT_TOAST
            obj = "操作失败，网络错误"
        })
    }

    override fun ok(res: Response?) {
        try {
            layout.isrequ = false
            val conts: String? = res?.bodyReadAlls()
            Log.d("ruis-WkVideoListView", "addPinglun conts:" + conts)
            // Only an exact 200 counts as success, so any other code, including other 2xx codes,
            // takes the else branch.
            if (res != null && res.statusCode() == 200L) {

                // All view changes and the reload run later inside this Runnable on handlerm's
                // thread, not in the callback itself.
                layout.handlerm.post(Runnable {
                    layout.findViewById<EditText>(R.id.pinglunEdit).setText("")
                    layout.hftid = null
                    layout.hfrtid = null
                    layout.hfhod = null
                    layout.findViewById<ImageView>(R.id.addPlBtn).setImageResource(R.mipmap.send)
                    layout.imm.hideSoftInputFromWindow(
                        layout.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )

                    // These are reset before loadPinglun because LoadPinglunCallback only appends
                    // to datas and takes mPage from the server, so the reload starts from an empty
                    // first page.
                    layout.isreq = false
                    layout.mPage = 1
                    layout.datas.clear()
                    layout.loadPinglun(layout.mTyp, layout.mTid)
                })
                layout.handlerm.sendMessage(Message().apply {
                    what = layout.MSGWT_TOAST
                    obj = "发布成功"
                })
            } else {
                layout.handlerm.sendMessage(Message().apply {
                    what = layout.MSGWT_TOAST
                    obj = conts
                })
            }
        } catch (ex: Exception) {
            err(ex)
        }

    }
}

internal fun createAddPinglunCallback(layout: PinglunLayout) = AddPinglunCallback(layout)
