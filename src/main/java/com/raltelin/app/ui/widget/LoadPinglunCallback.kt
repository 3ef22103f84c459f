/*
 * Handles the HTTP result of loading one page of comments for a typ and tid. It clears isreq
 * first. On a 200 status it records typ and tid as the current target, parses the body as
 * UIPinglun.Page and stores its page number. It then posts an update that appends the rows,
 * refreshes the adapter, shows the total in the title and sets the moreText status line. Other
 * statuses and network errors change only moreText, while exceptions inside ok are just logged.
 */
package com.raltelin.app.ui.widget

import android.util.Log
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.raltelin.app.R
import com.raltelin.app.bean.UIPinglun

import prisazo.HttpCallback
import prisazo.Response

internal class LoadPinglunCallback
    (private val layout: PinglunLayout, private val typ: String, private val tid: String) : HttpCallback {

    override fun err(e: Exception?) {
        layout.isreq = false
        layout.handlerm.post {
            layout.findViewById<TextView>(R.id.moreText)?.text = "加载失败，网络错误"
        }

        Log.e("ruis-" + layout.TAG, "loadZxvs err:", e)
    }

    override fun ok(res: Response?) {
        try {
            layout.isreq = false
            val conts: String? = res?.bodyReadAlls()
            Log.d(
                "ruis-" + layout.TAG,
                "req stat(" + (res?.statusCode()) + "):" + conts
            )
            if (res != null && res.statusCode() == 200L) {
                // The target changes only after a successful response, so a failed load leaves the
                // previous mTyp and mTid, which AddPinglunCallback reloads with.
                layout.mTyp = typ
                layout.mTid = tid
                val result: UIPinglun.Page? =
                    JSON.parseObject(conts, UIPinglun.Page::class.java)
                if (result != null) {
                    // mPage takes the server's page number even when data is null, and in that
                    // case no UI update is posted.
                    layout.mPage = result.page
                    val data = result.data
                    if (data != null) {
                        layout.handlerm.post(Runnable {
                            // Appends to datas. A refresh needs datas cleared beforehand, as
                            // AddPinglunCallback does.
                            layout.datas.addAll(data)
                            layout.pinglunAdapter.notifyDataSetChanged()
                            layout.findViewById<TextView>(R.id.titText).text =
                                "评论(" + result.total + ")"
                            // More pages remain only when total is positive, this is not the last
                            // page and rows came back; for example, page 2 of 5 with 10 rows shows
                            // 加载成功, while page 5 of 5 or an empty page shows 没有更多了.
                            if (result.total > 0 && result.page != result.pages && (result.data?.size
                                    ?: 0) > 0
                            ) {
                                layout.findViewById<TextView>(R.id.moreText).text = "加载成功"
                            } else {
                                layout.findViewById<TextView>(R.id.moreText)?.text = "没有更多了"
                            }
                        })
                    }
                }
            } else {
                layout.handlerm.post(Runnable {
                    layout.findViewById<TextView>(R.id.moreText)?.text = "加载失败，请重试"
                })
            }
        } catch (ex: Exception) {
            // Unlike the other callbacks, this does not call err, so a body that fails to parse
            // leaves moreText unchanged and only writes a log entry.
            Log.e("ruis-" + layout.TAG, "req err:", ex)
        }

    }
}

internal fun createLoadPinglunCallback(layout: PinglunLayout, typ: String, tid: String) = LoadPinglunCallback(layout, typ, tid)
