/*
 * Holds app-wide helpers and shared state: the API host, lazily created database objects, a
 * phone-number pattern, MD5 hex hashing, a user-info refresh and a browser-opening helper.
 * getUserInfo requests the info endpoint on ApiHost, stores the parsed UserInfo on the application
 * instance and posts a LoginEvent so listeners can read it again.
 */
package com.raltelin.app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.alibaba.fastjson.JSON
import com.raltelin.app.RuisApplication
import com.raltelin.app.bean.UserInfo
import com.raltelin.app.event.LoginEvent

import prisazo.DbDownVideo
import prisazo.DbMainUser
import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import org.greenrobot.eventbus.EventBus

import java.security.MessageDigest

object ruisUtils{

    const val PERMISSIONS_REQUEST_CODE = 401

    var appVersion:Long = 23
        private set

    // the JVM system property raltelin.apiHost, when set, points the app at another server
    var ApiHost:String = System.getProperty("raltelin.apiHost", "http://api.example:8076")
        private set

    /**
     * Each database object is created on first access and then reused for the life of the process.
     */
    val dbMainUser:DbMainUser by lazy {
        DbMainUser()
    }
    val dbDownVideo:DbDownVideo by lazy {
        DbDownVideo()
    }
    /**
     * 验证是否为正确的手机号码
     */
    val RegPhone = "^([0-9]{0,3})[1][3,4,5,7,8,9][0-9]{9}$".toRegex()


    fun md5(input: String):String{
        var result = ""
        try{
            val md = MessageDigest.getInstance("MD5")
            md.update(input.toByteArray())
            val resultsByte = md.digest()
            for (b in resultsByte) {
                // OR-ing with 0xffffff00 forces an eight-digit hex string whose last two digits
                // are the byte, so substring(6) yields a zero-padded pair: 0x0A becomes ffffff0a
                // and then 0a.
                var temp:Int =(b.toInt()) or 0xffffff00.toInt()
                val tempStr:String = Integer.toHexString(temp)
                result += tempStr.substring( 6 )
            }
        }catch (e:Exception){
            Log.d("ruis-ruisUtils","md5 err:",e)
        }
        return result
    }

    /**
     * 强制刷新缓存的用户信息
     */
    fun getUserInfo(){
        val url = "${ApiHost}/app/lg/info"
        val httpCli= Prisazo.newHttpApi(url)
        httpCli.doAsyn(null, object : HttpCallback {
            override fun err(errs: Exception?) {
                Log.e("ruis-HomeMineFragment","post HttpCallback.err", errs)
                EventBus.getDefault().post(LoginEvent())
            }

            override fun ok(res: Response?) {
                // A null response, a null body or a non-200 status returns without posting a
                // LoginEvent, so the cached user info is left unchanged.
                if (res == null) return
                try {
                    val s = res.bodyReadAlls()
                    if (s==null){
                        return
                    }
                    Log.d("ruis-HomeMineFragment","checkLogin HttpCallback.conts(${res.statusCode()}):${s}");
                    if (res.statusCode() != 200L) {
                        return
                    }
                    val userInfo = JSON.parseObject(s, UserInfo::class.java)
                    if (userInfo == null) return
                    // A login flag of false clears the cached user instead of keeping the old one.
                    if (userInfo.login) {
                        RuisApplication.getInstance().userInfo = userInfo
                    } else {
                        RuisApplication.getInstance().userInfo = null
                    }
                    EventBus.getDefault().post(LoginEvent())
                } catch (e:java.lang.Exception) {
                    Log.e("ruis-HomeMineFragment","post err",e);
                }
            }
        })
    }

    /**
     * 手动请求浏览器下载
     */
    fun advShare(ctx: Context?, ul :String?){
        try{
            // A null URL falls back to the built-in download link. A null context, or a
            // startActivity that fails (for example when no app handles the VIEW intent), does
            // nothing.
            val url: String = ul ?: "http://download.example/app/new.apk"
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(url)
            ctx?.startActivity(intent)
        }catch (_:Exception){}
    }
}
