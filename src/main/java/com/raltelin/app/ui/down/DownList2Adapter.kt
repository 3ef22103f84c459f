/*
 * Shows the download records that ruisUtils.dbDownVideo returns for argument 2 as a list of cards,
 * each with a cover, title, qxds text and the size of its merged all.mp4 file. loadData copies
 * those records into datas, and onBindViewHolder draws each row from datas. The constructor also
 * registers the adapter on the activity as list2Adapter. Tapping a row plays the file when it
 * exists. Long-pressing asks for confirmation, then removes the task from the download manager and
 * the database.
 */
package com.raltelin.app.ui.down

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mylhyl.circledialog.CircleDialog
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.activity.DownsActivity
import com.raltelin.app.activity.PlaysActivity
import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils
import prisazo.DataDownVideo
import prisazo.Prisazo
import java.io.File

@SuppressLint("LongLogTag", "ResourceType", "NotifyDataSetChanged")
class DownList2Adapter(val prt: DownsActivity, val parent: DownPageHolder)
    : RecyclerView.Adapter<DownList2Adapter.ListHolder>() {
    private val TAG: String = javaClass.simpleName
    /**
     * Backing rows for the list; loadData only ever clears and refills it as a whole.
     */
    private val datas = arrayListOf<DataDownVideo>()

    init {
        prt.list2Adapter = this
    }

    /**
     *  回收
     */
    class ListHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemLyt by lazy { v.findViewById<View>(R.id.itemLyt) }
        val imgView by lazy { v.findViewById<ImageView>(R.id.imgView) }
        val statImg by lazy { v.findViewById<ImageView>(R.id.statImg) }
        val titText by lazy { v.findViewById<TextView>(R.id.titText) }
        val infoText by lazy { v.findViewById<TextView>(R.id.infoText) }
        val jdText by lazy { v.findViewById<TextView>(R.id.jdText) }
    }

    /**
     *  创建
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListHolder {
        val view = LayoutInflater.from(prt).inflate(R.layout.down_item, parent, false)

        return ListHolder(view)
    }

    /**
     *  多少个
     */
    override fun getItemCount(): Int {
        return datas.size
    }

    /**
     *  写入
     */
    private var oln:Long = 0
    override fun onBindViewHolder(holder: ListHolder, position: Int) {
        val da = datas[position]
        // 封面
        if (da.imgs?.startsWith("//") == true)
            da.imgs = "http:${da.imgs}"
        try {
            holder.statImg.setImageResource(R.mipmap.complete)
            // The status icon is always set to the complete image; any exception thrown while
            // loading is swallowed, so binding goes on to the text fields.
            Glide.with(prt).load(da.imgs).placeholder(R.mipmap.loadimg).into(holder.imgView)
        }catch (e: Exception){}
        // 标题、梗概
        holder.titText.text = da.title
        holder.infoText.text = da.qxds

        // 进度
        holder.jdText.setTextColor(Color.parseColor("#aaaaaa"))
        // Path of the merged video is sdAppPath + /files/downv/<xid>/all.mp4, e.g. xid 42 gives
        // …/files/downv/42/all.mp4.
        val flmp4 = File("${RuisApplication.getInstance().sdAppPath}".plus("/files/downv/").plus("${da.xid}/all.mp4"))
        if (flmp4.exists()){
            holder.jdText.visibility = View.VISIBLE
            // Shows the current file length as formatted by ioUtils.getFileSize.
            holder.jdText.text = ioUtils.getFileSize(flmp4.length())
        }else {
            holder.jdText.visibility = View.VISIBLE
            holder.jdText.text = "文件不存在"
        }

        // 点击
        holder.itemLyt.setOnClickListener {
            // Existence is checked again at click time, because the file may have been removed
            // after the row was bound.
            if (flmp4.exists()){
                prt.startActivity(Intent(prt, PlaysActivity::class.java).apply {
                    putExtra("xid", da.xid)
                })
            }else {
                RuisApplication.getInstance().topActivity?.showToast("文件不存在，请长按删除")
            }
        }
        holder.itemLyt.setOnLongClickListener {
            CircleDialog.Builder().setTitle("确认").setNegative("取消", null)
                .setPositive("确定", View.OnClickListener {
                    // Removes the task by xid from the download manager, then deletes its database
                    // row by id.
                    Prisazo.getDownVideoMgr().rmItem(da.xid)
                    ruisUtils.dbDownVideo.del(da.id)
                    RuisApplication.getInstance().topActivity?.showToast("删除成功")
                }).setText("确定要删除此任务吗？").show(prt.supportFragmentManager)
            // Returning true consumes the long press, so a normal click is not fired as well.
            true
        }
    }

    /**
     *  loadData
     */
    fun loadData(qx: Boolean): Boolean{
        // oln holds the count from the last load and starts at 0. With oln 3, a new count of 3 and
        // qx false, the method returns false and leaves datas unchanged. A count of 4 rebuilds
        // datas with 4 rows and returns true, which tells the caller a refresh is needed.
        val newLen = ruisUtils.dbDownVideo.count(2)
        // unchanged count and no forced reload: nothing to do
        if (!qx && newLen == oln)
            return false
        oln = newLen
        datas.clear()
        val arr = ruisUtils.dbDownVideo.find(2)
        // Copies exactly oln records from the result of find(2) into datas.
        for (i in 0 until oln){
            datas.add(arr[i])
        }
        Log.d("ruis-$TAG", "loadData->qx:$qx, len:$newLen, oln:$oln")
        return true
    }
}
