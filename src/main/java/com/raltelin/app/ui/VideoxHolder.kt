/*
 * Binds one ESVideoUI item to a list row: it shows the title and play count, loads the cover with
 * Glide, and makes the row open PlayActivity. Child views are looked up lazily on first use and
 * then reused on later binds.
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
import com.raltelin.app.bean.ESVideoUI

class VideoxHolder(val v: View) : RecyclerView.ViewHolder(v) {
    val itemLyt by lazy { v.findViewById<View>(R.id.itemLyt) }
    val imgView by lazy { v.findViewById<ImageView>(R.id.img) }
    val titText by lazy { v.findViewById<TextView>(R.id.title) }
    val infoText by lazy { v.findViewById<TextView>(R.id.infoText) }
    var pos = 0

    fun update(data: ESVideoUI) {
        try {
            if(data.img?.startsWith("//") == true){
                data.img = "http:"+data.img
            }
            titText.text = data.title
            infoText.text = "播放："+data.plays
            itemLyt.setOnClickListener {
                val t = v.context
                val intent = Intent(v.context, PlayActivity::class.java)

                // PlayActivity gets fs = plays for videoc items and fs = play for all others, plus
                // the id as a string.
                if(data.types == "videoc"){
                    intent.putExtra("fs", "plays")
                }else{
                    intent.putExtra("fs", "play")
                }

                intent.putExtra("id", data.id.toString())
                t.startActivity(intent)
            }
            Glide.with(v.context).load(data.img).placeholder(R.mipmap.loadimg).into(imgView)
        } catch (ex: Exception) {
        }
    }
}
