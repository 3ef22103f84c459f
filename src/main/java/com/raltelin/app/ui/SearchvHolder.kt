/*
 * Binds one search result row in a RecyclerView by filling the title and play count, showing a
 * small badge for a recognized source host, and loading the cover through Glide. Tapping the row
 * opens PlayActivity with fs set to plays and the item's nid as id. Views are looked up lazily
 * once per holder and reused across bindings, so update has to set every view state again for each
 * item.
 */
package com.raltelin.app.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.activity.PlayActivity
import com.raltelin.app.bean.SearchVideoUI

class SearchvHolder (val v: View) : RecyclerView.ViewHolder(v) {
    val itemLyt: View by lazy { v.findViewById<View>(R.id.itemLyt) }
    val imgView: ImageView by lazy { v.findViewById<ImageView>(R.id.imgView) }
    val titText: TextView by lazy { v.findViewById<TextView>(R.id.titText) }
    val infoText: TextView by lazy { v.findViewById<TextView>(R.id.infoText) }
    val threeImg: ImageView by lazy { v.findViewById<ImageView>(R.id.threeImg) }
    var pos:Int = 0

    fun update(data: SearchVideoUI) {
        try {
            if(data.img != null && data.img!!.startsWith("//")){
                data.img = "http:"+data.img
            }

            titText?.setText(data.title)
            infoText?.setText("播放："+data.plays)

            itemLyt?.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    v.context.startActivity(Intent(v.context,PlayActivity::class.java).also {
                        it.putExtra("fs","plays")
                        it.putExtra("id",data.nid.toString())
                    })
                }
            })

            // Reset to visible first because a recycled holder may still be GONE from an earlier
            // item whose host matched none of the branches below.
            threeImg.setVisibility(View.VISIBLE)
            if(data.host == "v.qq.com"){
                Glide.with(v.context).load("http://images.example/image/q/vtx64.png").placeholder(R.mipmap.ic_launcher).into(threeImg)
            }else if(data.host == "v.youku.com"){
                Glide.with(v.context).load("http://images.example/image/q/youku64.png").placeholder(R.mipmap.ic_launcher).into(threeImg)
            }else if(data.host == "bilibili.com"){
                Glide.with(v.context).load("http://images.example/image/q/bilibili64.png").placeholder(R.mipmap.ic_launcher).into(threeImg)
            }else{
                threeImg.setVisibility(View.GONE)
            }

            Glide.with(v.context).load(data.img).placeholder(R.mipmap.loadimg).into(imgView)
        }catch (e: Exception){
        }
    }
}
