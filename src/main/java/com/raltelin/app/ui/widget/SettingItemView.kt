/*
 * Shows one settings-list row: the view inflates its own layout and sets up an icon, two texts, a
 * more arrow and a divider line from settingItem XML attributes that are read once at
 * construction. Afterwards setConts replaces the second text and getIcon hands out the icon view.
 * Click listeners go to the inner item layout instead of this view.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.raltelin.app.R

import org.apache.commons.lang3.StringUtils

class SettingItemView : RelativeLayout {
    constructor(ctx: Context) : super(ctx) {
        initView(ctx, null)
    }

    constructor(ctx: Context,attrs: AttributeSet) : super(ctx, attrs) {
        initView(ctx, attrs)
    }

    constructor(ctx: Context,attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        initView(ctx, attrs)
    }

    private fun initView(ctx: Context, attrs: AttributeSet?) {
        setBackgroundColor(0xFFDDDDDD.toInt())
        LayoutInflater.from(ctx).inflate(R.layout.view_setting_item, this)
        // In the one-argument constructor attrs is null, so every attribute falls back to the
        // default given in the getter calls below.
        val array = ctx.obtainStyledAttributes(attrs, R.styleable.settingItem )
        var iconId = array.getResourceId(R.styleable.settingItem_icon,0)
        var iconUri = array.getString(R.styleable.settingItem_iconUri)
        var showMore = array.getBoolean(R.styleable.settingItem_showMore,true)
        var showLine = array.getBoolean(R.styleable.settingItem_showLine,false)
        var cont = array.getString(R.styleable.settingItem_cont)
        var conts = array.getString(R.styleable.settingItem_conts)
        // All values are copied out first because the TypedArray must not be read after recycle.
        array.recycle()
        findViewById<TextView>(R.id.contText).text = cont ?: ""
        findViewById<TextView>(R.id.contsText).text = conts ?: ""
        // Any exception here is swallowed, so the visibility steps after a failing call stay at
        // their layout defaults.
        try{
            // A resource id above zero takes precedence over iconUri. With neither, the icon is
            // hidden but keeps its space, because it is INVISIBLE rather than GONE.
            if (iconId>0){
                findViewById<ImageView>(R.id.iconImg).setImageResource(iconId)
            } else if (StringUtils.isNotBlank(iconUri)){
                Glide.with(ctx).load(iconUri).into(findViewById(R.id.iconImg))
            } else {
                findViewById<ImageView>(R.id.iconImg).visibility=View.INVISIBLE
            }
            if (showMore){
                findViewById<ImageView>(R.id.moreImg).visibility=View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.moreImg).visibility=View.INVISIBLE
            }
            if (showLine){
                findViewById<RelativeLayout>(R.id.lineLyt).visibility=View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.lineLyt).visibility=View.INVISIBLE
            }
        }catch (e:Exception){}
    }

    fun setConts(s:String?){
        findViewById<TextView>(R.id.contsText).text = s ?: ""
    }

    fun getIcon():ImageView{
        return findViewById(R.id.iconImg)
    }

    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<LinearLayout>(R.id.itemLyt).setOnClickListener(l)
    }
}
