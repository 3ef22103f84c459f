/*
 * Lists download tasks from the local video database in a RecyclerView and lets the user start,
 * stop or delete each one. loadData reloads rows from ruisUtils.dbDownVideo only when the stored
 * row count has changed, then updates() copies live progress, status code and status text from
 * Prisazo's download manager into each DataInfo. onBindViewHolder turns those values into a label
 * and icon. The adapter issues no change notifications itself, so whoever calls loadData has to
 * refresh the view.
 */
package com.raltelin.app.ui.down

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.activity.DownsActivity
import com.raltelin.app.utils.ruisUtils
import com.mylhyl.circledialog.CircleDialog
import prisazo.DataDownVideo
import prisazo.DownVideoItem
import prisazo.Prisazo
import org.apache.commons.lang3.StringUtils

class DownList1Adapter(val prt: DownsActivity,val parent: DownPageHolder) : RecyclerView.Adapter<DownList1Adapter.ListHolder>() {
    private val TAG = this::class.java.simpleName
    init {
        // Registers this adapter on the activity so the activity holds a reference to it.
        prt.list1Adapter = this
    }
    inner class ListHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemLyt: View by lazy{ v.findViewById<View>(R.id.itemLyt) }
        val statImg: ImageView by lazy{ v.findViewById<ImageView>(R.id.statImg) }
        val titText: TextView by lazy{ v.findViewById<TextView>(R.id.titText) }
        val infoText: TextView by lazy{ v.findViewById<TextView>(R.id.infoText) }
        val jdText: TextView by lazy{ v.findViewById<TextView>(R.id.jdText) }
        val imgView: ImageView by lazy{ v.findViewById<ImageView>(R.id.imgView) }
    }

    /**
     * Pairs a database row with the runtime state from the download manager; stat stays null until
     * the manager reports a task for xid.
     */
    internal class DataInfo(val xid:String,val item:DataDownVideo){
        var stat:Long?=null
        var progress: Float = 0.0f
        var stats:String?=null
    }

    private val datas=ArrayList<DataInfo>()
    /**
     * Row count seen at the last reload. A change that leaves the count the same keeps the old
     * rows.
     */
    private var oln=0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListHolder {
        return ListHolder(LayoutInflater.from(prt).inflate(
            R.layout.down_item,
            parent,
            false
        ))
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    override fun onBindViewHolder(holder: ListHolder, position: Int) {
        try {
            val info=datas[position]
            if(info.item.imgs!=null&&info.item.imgs!!.startsWith("//")) info.item.imgs="http:${info.item.imgs}"
            holder.titText.text=info.item.title
            holder.infoText.text=info.item.qxds
            // Default icon, replaced below for stopped (null or -1) and completed (-2) tasks.
            holder.statImg.setImageResource(R.mipmap.downing)
            // Only rows with item.stat 1 get progress text; every other row hides jdText.
            if(info.item.stat==1L){
                // Manager status codes: null or -1 stopped, -2 complete, -3 the manager's status
                // text, 0 status text or a preparing label, 1 to 3 fixed stage labels. Any other
                // value leaves the text from earlier binds.
                when (info.stat) {
                    null, -1L -> {
                        holder.jdText.text = "已停止"
                        holder.statImg.setImageResource(R.mipmap.stop)
                    }
                    -2L -> {
                        holder.jdText.text = "已完成"
                        holder.statImg.setImageResource(R.mipmap.complete)
                    }
                    -3L -> {
                        holder.jdText.text = info.stats
                    }
                    0L -> {
                        if(StringUtils.isNotBlank(info.stats)) holder.jdText.text = info.stats else holder.jdText.text = "开始准备"
                    }
                    1L -> {
                        holder.jdText.text = "解析地址中"
                    }
                    2L -> {
                        // A progress of 37.456 shows as "37.46%", with the decimal separator taken
                        // from the default locale.
                        holder.jdText.text = String.format("%.2f",info.progress)+"%"
                    }
                    3L -> {
                        holder.jdText.text = "合并中"
                    }
                }
            }else{
                holder.jdText.visibility=View.GONE
            }
            holder.itemLyt.setOnClickListener {
                // Stop a running task, otherwise (re)start it
                val item=Prisazo.getDownVideoMgr().getItem(info.item.xid)
                // Status 0 or higher is treated as active and stopped. A negative status, or no
                // task, queues a new item carrying only the xid.
                if(item!=null && item.status()>=0L) item.stop()
                else {
                    Prisazo.getDownVideoMgr().add(DownVideoItem().apply {
                        this.xid=info.item.xid
                    })
                }
            }
            holder.itemLyt.setOnLongClickListener {
                // The confirm action removes the task from the manager and the database, but not
                // from datas. The next loadData sees the lower count and reloads.
                CircleDialog.Builder().setTitle("确认").setNegative("取消",null).setPositive("确定",View.OnClickListener {
                    Prisazo.getDownVideoMgr().rmItem(info.xid)
                    ruisUtils.dbDownVideo.del(info.item.id)
                    RuisApplication.instance.topActivity?.showToast("删除成功")
                }).setText("确定要删除此任务吗？").show(prt.supportFragmentManager)
                true
            }
            Glide.with(prt).load(info.item.imgs).placeholder(R.mipmap.loadimg).into(holder.imgView)
        } catch (e:Exception){}
    }

    fun loadData():Boolean{
        val count=ruisUtils.dbDownVideo.count(1)
        if(count!=oln) {
            oln=count
            datas.clear()
            val array=ruisUtils.dbDownVideo.find(1)
            val len=array.len()
            for(l in 0L until len){
                datas.add(DataInfo(array[l].xid,array[l]))
            }
            Log.d("ruis-$TAG", "loadData->len:$count, oln:$oln")
        }
        // Runs on every call, so progress refreshes even when the rows are unchanged.
        updates()
        return true
    }

    private fun updates(){
        datas.forEach { item->
            val info=Prisazo.getDownVideoMgr().getItem(item.xid)
            // Tasks the manager doesn't know keep their last values.
            if(info!=null){
                item.progress=info.progress()
                item.stat=info.status()
                item.stats=info.statustr()
            }
        }
    }

}
