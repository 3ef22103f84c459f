/*
 * Handles the HTTP result of liking a comment. It clears isrequ first. On a 200 status it marks
 * the UIPinglun as liked, adds one to its like count, posts a heart refresh to whichever of holder
 * and holders were given, and shows a thanks toast. Other statuses show the body text as a toast.
 * Network errors and exceptions in ok go to err, which shows a generic failure toast.
 */
package com.raltelin.app.ui.widget

import android.os.Message
import android.util.Log

import com.raltelin.app.bean.UIPinglun

import prisazo.HttpCallback
import prisazo.Response

internal class ZanPinglunCallback
    (private val layout: PinglunLayout, private val pinglun: UIPinglun, private val holder: PinglunLayout.Holder?, private val holders: PinglunLayout.Holders?) : HttpCallback {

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
            if (res != null && res.statusCode() == 200L) {
                // The model is updated before the Runnable is posted, so updateXin draws the new
                // liked state and count.
                pinglun.zaned = true
                // A null zans counts as 0, so the first like makes it 1, and a count of 7 becomes
                // 8.
                pinglun.zans = (pinglun.zans ?: 0L) + 1L
                layout.handlerm.post(object : Runnable {
                    override fun run() {
                        holder?.updateXin()
                        holders?.updateXin()
                    }
                })
                layout.handlerm.sendMessage(Message().apply {
                    what = layout.MSGWT_TOAST
                    obj = "收到一个赞^-^"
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

internal fun createZanPinglunCallback(layout: PinglunLayout, pinglun: UIPinglun, holder: PinglunLayout.Holder?, holders: PinglunLayout.Holders?) =
    ZanPinglunCallback(layout, pinglun, holder, holders)
