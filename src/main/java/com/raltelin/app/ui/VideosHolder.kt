/*
 * Binds one YdtVideoUI row in a RecyclerView by showing titles and play count and loading the imgs
 * cover through Glide, and it launches PlayActivity with fs set to play and the item id when
 * tapped.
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
import com.raltelin.app.bean.YdtVideoUI

class VideosHolder(val v: View) : RecyclerView.ViewHolder(v) {
    val itemLyt: View by lazy { v.findViewById<View>(R.id.itemLyt) }
    val imgView: ImageView by lazy { v.findViewById<ImageView>(R.id.imgView) }
    val titText: TextView by lazy { v.findViewById<TextView>(R.id.titText) }
    val infoText: TextView by lazy { v.findViewById<TextView>(R.id.infoText) }
    var pos:Int = 0

    fun update(data: YdtVideoUI) {
        try {
            // Prefixes protocol-relative image URLs with http: in place on the item, so later
            // binds of the same item skip this step.
            if(data.imgs != null && data.imgs!!.startsWith("//")){
                data.imgs = "http:"+data.imgs
            }

            titText?.setText(data.titles)
            infoText?.setText("播放："+data.plays)

            itemLyt?.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    v.context.startActivity(Intent(v.context,PlayActivity::class.java).also {
                        // The fs extra here is play, while search rows send plays, so PlayActivity
                        // gets different values from the two lists.
                        it.putExtra("fs","play")
                        it.putExtra("id",data.id.toString())
                    })
                }
            })
            Glide.with(v.context).load(data.imgs).placeholder(R.mipmap.loadimg).into(imgView)
        }catch (e: Exception){
        }
    }
}
