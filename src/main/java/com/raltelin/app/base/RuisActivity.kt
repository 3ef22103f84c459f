/*
 * Base activity that keeps an isRun flag set from onCreate until onDestroy. On each resume it
 * records itself as RuisApplication's topActivity. It also reports resume and pause to
 * MobclickAgent analytics, and offers a toast helper.
 */
package com.raltelin.app.base

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.umeng.analytics.MobclickAgent
import com.raltelin.app.RuisApplication
import org.apache.commons.lang3.StringUtils

abstract class RuisActivity : AppCompatActivity() {

    private var isRun = false

    override fun onCreate(savedInstanceState: Bundle?) {
        isRun = true
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Overwritten on every resume, so it holds the most recently resumed activity.
        RuisApplication.instance.topActivity= this
        MobclickAgent.onResume(this)
    }

    fun isRun():Boolean{
        return isRun
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        isRun = false
    }

    /**
     * A null or blank msg shows nothing; isLg picks the long duration over the short one.
     */
    fun showToast(msg:String?,isLg:Boolean=false){
        if(StringUtils.isNotBlank(msg)){
            val toast = if(isLg){
                Toast.makeText(this,msg,Toast.LENGTH_LONG)
            }else{
                Toast.makeText(this,msg,Toast.LENGTH_SHORT)
            }
            toast?.show()
        }
    }
}
