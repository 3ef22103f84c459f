/*
 * Callback for loading one page of replies under a comment. Both ok and err clear the layout's
 * isreq flag first, so another load may start. On status 200 the body is parsed as UIPinglun.Page
 * and its page number goes to holder.hfpg. The replies are then appended to datas on the layout's
 * handler, which shows the reply list and hides hfTxt. Errors, including exceptions routed here
 * from ok, restore hfTxt to its label with pinglun.hfs.
 */
package com.raltelin.app.ui.widget

import android.util.Log
import android.view.View
import com.alibaba.fastjson.JSON
import com.raltelin.app.bean.UIPinglun
import prisazo.HttpCallback
import prisazo.Response
import java.util.LinkedList

private class HfPinglunCallback(private val holder: PinglunLayout.Holder, private val pinglun: UIPinglun, private val datas: LinkedList<UIPinglun>) : HttpCallback {

    override fun ok(res: Response?) {
        try {
            holder.layout.isreq = false
            val bs = res?.bodyReadAlls()
            Log.d("ruis-WkVideoListView", "loadHfPinglun stat(${res?.statusCode()}):$bs")
            // Other status codes change no view after the log line.
            if (res?.statusCode() == 200L) {
                val p = JSON.parseObject(bs, UIPinglun.Page::class.java)
                if (p != null) {
                    holder.hfpg = p.page
                    // A null data list returns here with hfpg already updated.
                    val data = p.data ?: return
                    // datas is appended in this posted block, on handlerm's thread.
                    holder.layout.handlerm.post {
                        datas.addAll(data)
                        holder.hfLyt.visibility = View.VISIBLE
                        holder.hfRecyView.visibility = View.VISIBLE
                        holder.hfTxt.visibility = View.GONE
                        holder.hfRecyView.adapter?.notifyDataSetChanged()
                    }
                }
            }

        } catch (e: Exception) {
            err(e)
        }
    }

    override fun err(e: Exception?) {
        holder.layout.isreq = false
        Log.e("ruis-WkVideoListView", "loadHfPinglun url.err", e)
        holder.layout.handlerm.post {
            holder.hfTxt.text = "----查看回复(" + pinglun.hfs + ")----"
        }
    }
}

internal fun createLoadHfPinglunCallback(holder: PinglunLayout.Holder, pinglun: UIPinglun, datas: LinkedList<UIPinglun>): HttpCallback =
    HfPinglunCallback(holder, pinglun, datas)
