/*
 * Holds one page of the downloads screen, a vertical RecyclerView whose adapter is chosen by the
 * page position. notifyData posts a message to a Handler, so notifyDataSetChanged runs on the
 * looper of the thread that created the holder, even when notifyData is called from another
 * thread.
 */
package com.raltelin.app.ui.down

import android.os.Handler
import android.os.Message
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltelin.app.R
import com.raltelin.app.activity.DownsActivity

class DownPageHolder(val prt: DownsActivity, val v: View) : RecyclerView.ViewHolder(v) {
    // mPos
    private var mPos = 0

    /**
     *  vlist
     */
    val vlist by lazy { v.findViewById<RecyclerView>(R.id.vlist) }

    /**
     *  handler
     */
    private val handler = Handler(Handler.Callback{
        // Only message 1 triggers a refresh; returning false lets the Handler's own handleMessage
        // run as well.
        if (it.what == 1){
            vlist.adapter?.notifyDataSetChanged()
        }
        return@Callback false
    })

    /**
     *  onBindView
     */
    fun onBindView(position: Int){
        mPos = position
        // A fresh layout manager and adapter are created on every bind; positions other than 0 and
        // 1 keep whatever adapter vlist already had.
        vlist.layoutManager = LinearLayoutManager(prt, LinearLayoutManager.VERTICAL, false)
        // list
        when(mPos) {
            0 -> {
                vlist.adapter = DownList1Adapter(prt, this)
            }
            1 -> {
                vlist.adapter = DownList2Adapter(prt, this)
            }
        }
    }

    fun notifyData(){
        handler.sendEmptyMessage(1)
    }
}
