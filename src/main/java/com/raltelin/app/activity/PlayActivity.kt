/*
 * Shows one video page in an embedded web view, with its title, counters, two related-video lists,
 * likes, comments and a paid parse-and-download flow. onCreate reads "fs" and "id" from the
 * intent, builds the X5WebView, and starts loadData and loadZxvs. A successful loadData fills
 * mInfo, loads the page URL into the web view and then calls loadXgvs. Full screen moves webLyt
 * between webpLyt and rootLyt and keeps its old layout params in oldWebLytPar, and page scripts
 * reach back through the "iComm" and "iRuis" bridges. Downloading runs startDown, then a quality
 * picker that sets selPos, then startDownClick, which reads selKeys and jxInfo.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.kaopiz.kprogresshud.KProgressHUD
import com.mylhyl.circledialog.CircleDialog
import com.mylhyl.circledialog.view.listener.OnLvItemClickListener
import com.umeng.analytics.MobclickAgent
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.ESVideoUI
import com.raltelin.app.bean.JxVideo
import com.raltelin.app.bean.PlayInfo
import com.raltelin.app.bean.YdtVideoUI
import com.raltelin.app.ui.CommJsInterface
import com.raltelin.app.ui.VideosHolder
import com.raltelin.app.ui.VideoxHolder
import com.raltelin.app.ui.down.CheckedAdapter
import com.raltelin.app.ui.widget.PinglunLayout
import com.raltelin.app.ui.widget.X5WebView
import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils

import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import org.apache.commons.lang3.StringUtils

import java.util.LinkedList

class PlayActivity : RuisActivity(){
    val TAG= javaClass.simpleName
    /**
     * Null until the first successful loadData. loadData checks whether it is still null to decide
     * if this is the first load, which is the only time the page URL goes into the web view.
     */
    var mInfo:PlayInfo?=null
    /**
     * Holds the page number from the last successful loadZxvs response.
     */
    var mPage=0
    var webView:X5WebView?=null
    /**
     * Set only while webLyt is moved into rootLyt for full screen. JsInterface.fullClick checks it
     * to choose which way to toggle.
     */
    var oldWebLytPar:ViewGroup.LayoutParams?=null
    /**
     * Index into selKeys for the quality picked in the picker. startDown resets it to 0 each time
     * the picker opens.
     */
    var selPos=0
    /**
     * Last parse result from startDown. startDownClick reads its streams and metadata.
     */
    var jxInfo:JxVideo?=null
    /**
     * The mFs and mId values come from the intent. They form the play-info path and go into the
     * download and like request bodies.
     */
    private var mFs=""
    private var mId=""
    /**
     * Shared by loadData, startDown and zanFun. While any one of them is waiting for a response,
     * calls to all three return at once.
     */
    var isreq:Boolean=false
    /**
     * loadZxvs and loadXgvs each have their own guard, so they never block each other or the three
     * requests that share isreq.
     */
    var isreqZxvs:Boolean=false
    var isreqXgvs:Boolean=false
    var mUrl=""
    /**
     * Created while the activity is being constructed, so it is bound to the main looper. Every
     * handler.post block in this class runs on the main thread.
     */
    val handler: Handler = Handler()
    /**
     * These lazy lookups first run after setContentView in onCreate. webxLyt, advImg and moreText
     * are nullable, so each use of them goes through ?.
     */
    private val rootLyt: ConstraintLayout by lazy { findViewById(R.id.rootLyt) }
    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val scrollView: NestedScrollView by lazy { findViewById(R.id.scrollView) }
    private val webpLyt: ViewGroup by lazy { findViewById(R.id.webpLyt) }
    private val webLyt: View by lazy { findViewById(R.id.webLyt) }
    private val webxLyt: RelativeLayout? by lazy { findViewById(R.id.webxLyt) }
    private val progressLyt: RelativeLayout by lazy { findViewById(R.id.progressLyt) }
    private val progressImg: View by lazy { findViewById(R.id.progressImg) }
    private val tipLyt: View by lazy { findViewById(R.id.tipLyt) }
    private val tipText: TextView by lazy { findViewById(R.id.tipText) }
    private val fullBtn: View by lazy { findViewById(R.id.fullBtn) }
    private val titleText: TextView by lazy { findViewById(R.id.titleText) }
    private val playsText: TextView by lazy { findViewById(R.id.playsText) }
    private val zansText: TextView by lazy { findViewById(R.id.zansText) }
    private val downsText: TextView by lazy { findViewById(R.id.downsText) }
    private val downBtn: View by lazy { findViewById(R.id.downBtn) }
    private val xinBtn: View by lazy { findViewById(R.id.xinBtn) }
    private val plBtn: View by lazy { findViewById(R.id.plBtn) }
    private val advImg: ImageView? by lazy { findViewById(R.id.advImg) }
    private val xgvRecyView: RecyclerView by lazy { findViewById(R.id.xgvRecyView) }
    private val zxvRecyView: RecyclerView by lazy { findViewById(R.id.zxvRecyView) }
    private val moreText: TextView? by lazy { findViewById(R.id.moreText) }
    private val pinglunLyt: PinglunLayout by lazy { findViewById(R.id.pinglunLyt) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)
        backBtn.setOnClickListener { onBackPressed() }
        ruisUtils.getUserInfo()
        // A missing extra becomes an empty string, which the blank check below then rejects.
        mFs=intent.getStringExtra("fs")?:""
        mId=intent.getStringExtra("id")?:""
        // A blank fs or id closes the screen.
        if (StringUtils.isBlank(mFs)||StringUtils.isBlank(mId)){
            finish()
        }
        MobclickAgent.onEvent(this, "plays")
        MobclickAgent.onEventObject(this,"play", mapOf("fs" to mFs,"id" to mId))
        // The web view is built in code and added to webxLyt below. If webxLyt is absent, the view
        // is configured but never shown.
        webView= X5WebView(this)
        webView?.getSettings()?.setSupportZoom(false)
        // Wide viewport with overview mode makes the page lay out at the web view's width.
        // JavaScript is enabled for the player page, the injected scripts and both bridges.
        webView?.getSettings()?.setUseWideViewPort(true)
        webView?.getSettings()?.setLoadWithOverviewMode(true)
        webView?.getSettings()?.setLoadsImagesAutomatically(true);
        webView?.getSettings()?.setAllowFileAccess(true);
        webView?.getSettings()?.setJavaScriptEnabled(true)
        webView?.getSettings()?.setRenderPriority( WebSettings.RenderPriority.HIGH)
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            webView?.getSettings()?.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        // "iComm" receives the logd calls made by the scripts injected in exeStylejs and
        // chromeClient.
        webView?.addJavascriptInterface(CommJsInterface(),"iComm")
        // The download manager gets the same user agent string this web view uses.
        Prisazo.getDownVideoMgr().setUserAgent(webView?.getSettings()?.getUserAgentString())
        webView?.setWebViewClient(webClient)
        webView?.setWebChromeClient(chromeClient)
        webView?.setBackgroundColor(0xFF222222.toInt())
        webxLyt?.addView(webView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) )
        // "iRuis" exposes JsInterface. The scripts injected in chromeClient point the page's
        // full-screen buttons at its fullClick.
        webView?.addJavascriptInterface(JsInterface(),"iRuis")
        fullBtn.setOnClickListener { fullScreen() }
        xgvRecyView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        xgvRecyView.adapter = xgvAdapter
        zxvRecyView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        zxvRecyView.adapter = zxvAdapter
        // Both requests start at once. loadXgvs is not called here because it needs the title that
        // loadData returns.
        loadData()
        loadZxvs(1)
        // With no logged-in user, this opens LoginActivity. Otherwise a confirm dialog shows the
        // cards text if it is non-blank, else the free-trial text when ismfjx is true, else the
        // cost text with the user's current jifen. Confirming calls startDown.
        downBtn.setOnClickListener {
            val info = RuisApplication.instance.getUserInfo()
            if (info==null){
                startActivity(Intent(this,LoginActivity::class.java))
                return@setOnClickListener
            }
            val mbuild=CircleDialog.Builder()
                    .setTitle("确认")
                    .setNegative("取消", null)
                    .setPositive("确定", View.OnClickListener { v -> startDown() })
            if (StringUtils.isNotBlank(mInfo?.cards)){
                mbuild.setText(mInfo?.cards!!)
            }else if (mInfo?.ismfjx==true){
                mbuild.setText("会员前3次免费试用解析下载！请点击确定开始")
            }else{
                mbuild.setText("你确认花10分解析下载吗？你当前："+info.jifen+"分")
            }
            mbuild.show(supportFragmentManager)
        }
        xinBtn.setOnClickListener {  zanFun() }
        plBtn.setOnClickListener {
            // The comment type is "videoc" when fs equals "plays" and "video" otherwise. It is
            // always requested as page 1 for mId.
            val lx= if (mFs.equals("plays")) "videoc" else "video"
            pinglunLyt.loadPinglun(1,true,lx,mId)
        }
        //广告
        advImg?.visibility=View.GONE
        // The ad image stays hidden unless the UI params have adv set to true and a non-blank
        // advurl. Tapping it hides it again and passes advurl to ruisUtils.advShare.
        val para=RuisApplication.instance.getUiParam()
        if (para?.adv==true && StringUtils.isNotBlank(para?.advurl)){
            try {
                handler.post {
                    advImg?.visibility=View.VISIBLE
                    Glide.with(this).load("http://static.app.example/adv/2.gif").into(advImg ?: throw Exception())
                    advImg?.setOnClickListener { v ->
                        advImg?.visibility=View.GONE
                        ruisUtils.advShare(this,para?.advurl)
                    }
                }
            } catch (e: Exception) {
                advImg?.visibility=View.GONE
                Log.e("ruis-$TAG","adv img err:",e)
            }
        }
    }

    /**
     * Stops and destroys the web view, then detaches it from webxLyt.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView?.stopLoading()
        webView?.destroy()
        webxLyt?.removeView(webView)
    }

    /**
     * Back presses are handled in priority order. Landscape returns to portrait, and
     * onConfigurationChanged then undoes the layout move. An open comment panel is hidden. Only
     * after that does the default back behaviour run.
     */
    override fun onBackPressed() {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }else{
            if (pinglunLyt.isShow())
                pinglunLyt.hidePinglun()
            else
                super.onBackPressed()
        }
    }

    /**
     * Any change reported as portrait restores the normal layout, whether a back press or a device
     * rotation caused it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            outfullScreen()
        }
    }
    /**
     * Requests sensor landscape and the full-screen window flag. It then lifts webLyt out of
     * webpLyt into rootLyt, sized to match rootLyt.
     */
    fun fullScreen(){
        requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The move happens only when no params are saved. A second call while already in full
        // screen does not remove webLyt again or overwrite the saved params.
        if (oldWebLytPar==null) {
            oldWebLytPar = webLyt.layoutParams
            webpLyt.removeView(webLyt)
            rootLyt.addView(webLyt)
            webLyt.layoutParams=ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT )
        }
        // The page's player element is restyled 1000 ms later.
        handler.postDelayed({ exeStylejs() },1000)
    }
    /**
     * Reverses fullScreen: portrait, no full-screen flag, and webLyt back in webpLyt with its
     * saved params.
     */
    fun outfullScreen(){
        requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (oldWebLytPar!=null) {
            rootLyt.removeView(webLyt)
            webpLyt.addView(webLyt)
            webLyt.layoutParams=oldWebLytPar
            // Clearing the saved params lets the next fullScreen save fresh ones, and makes
            // fullClick treat the screen as normal again.
            oldWebLytPar=null
            // Scrolls back to the top of the page after webLyt returns to webpLyt.
            scrollView.fullScroll(View.FOCUS_UP)
        }
        handler.postDelayed({ exeStylejs() },1000)
    }
    /**
     * Injects a script that takes the first element found among three known player ids and stops
     * if none exists. Otherwise it pins that element to the whole viewport with fixed positioning
     * and logs through iComm.logd. The style is the same after entering and after leaving full
     * screen.
     */
    private fun exeStylejs() {
        webView?.loadUrl("javascript:(function() {var box=document.getElementById('youku-playerBox');if(box==null)box=document.getElementById('mod_player');if(box==null)box=document.getElementById('videoDiv');if(box==null)return;window.iComm.logd('postion test1!'+(box==null));box.style.width='100%';box.style.height='100%';box.style.position='fixed';box.style.left='0';box.style.top='0';box.style.right='0';box.style.bottom='0';window.iComm.logd('postion test2!'+box.style.width);})();")
    }
    /**
     * Fetches the play info for /app/pub/playu/{fs}/{id}. A non-200 response shows its body as a
     * toast. A 200 response is parsed into PlayInfo, and view updates are posted to the main
     * thread.
     */
    private fun loadData() {
        if (isreq) return
        isreq=true
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/playu/$mFs/$mId").doAsyn(null,
                object : HttpCallback{
                    override fun err(errs: Exception?) {
                        isreq=false
                        Log.e("ruis-$TAG","loadData err:",errs)
                    }

                    override fun ok(res: prisazo.Response?) {
                        try {
                            isreq=false
                            handler.sendEmptyMessage(1)
                            val cont=res?.bodyReadAlls()
                            Log.d("ruis-$TAG","req stat(${res?.statusCode()}):$cont")
                            if (res?.statusCode()!=200L){
                                runOnUiThread { showToast(cont) }
                                return
                            }
                            // Captured before mInfo is replaced, so only the first successful
                            // response calls loadUrl. Any later response refreshes the text views
                            // only.
                            val stfrt=(mInfo==null)
                            val info= JSON.parseObject(cont,PlayInfo::class.java)
                            if (info==null) return
                            mInfo=info
                            Log.d("ruis-$TAG","req ok(${mInfo?.title}):${mInfo?.ifmurl}")
                            // Runs inside the callback with the new title. loadXgvs ignores a
                            // blank title and calls made while its own request is pending.
                            loadXgvs(mInfo?.title)
                            handler.post {
                                // With no ifmurl the tip layer stays visible and shows the
                                // unsupported-video message. Otherwise the tip layer is hidden.
                                if (StringUtils.isBlank(mInfo?.ifmurl)){
                                    tipText.text="不支持此视频！"
                                }else {
                                    mUrl = "https:${mInfo?.ifmurl}"
                                    if (stfrt)
                                        webView?.loadUrl(mUrl)
                                    tipLyt.visibility=View.GONE
                                }
                                titleText.text=mInfo?.title
                                playsText.text="播放:${mInfo?.plays}"
                                zansText.text="赞:${mInfo?.zans}"
                                // A null downs count is shown as 0.
                                downsText.text="下载:${mInfo?.downs?:0}"
                            }
                        }catch (e:Exception){
                            Log.e("ruis-$TAG","loadData json err:",e)
                        }
                    }
                })
    }

    /**
     * Loads the latest-videos list for pages 1 to 3. The body is {"page": pg}.
     */
    private fun loadZxvs(pg:Int) {
        // Any page past 3 only sets the no-more text and sends no request. In this class it is
        // called once, with 1.
        if (pg>3){
            moreText?.text="没有更多了"
            return
        }
        if (isreqZxvs) return
        isreqZxvs=true
        // Page 1 or lower clears the list first, so results are appended to an empty list.
        if (pg<=1)
            datas.clear()
        moreText?.text="正在加载..."
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/list").doJsonsAsyn(com.alibaba.fastjson.JSON.toJSONBytes(mapOf("page" to pg)),
                object : HttpCallback{
                    override fun err(errs: Exception?) {
                        isreqZxvs=false
                        handler.sendEmptyMessage(1)
                        handler.post {
                            moreText?.text="加载失败，网络错误"
                        }
                        Log.e("ruis-$TAG","loadZxvs err:",errs)
                    }
                    override fun ok(res: prisazo.Response?) {
                        try {
                            isreqZxvs=false
                            handler.sendEmptyMessage(1)
                            val cont=res?.bodyReadAlls()
                            // On 200, a non-null parse stores the page and appends data to datas
                            // through handler.post, then refreshes zxvAdapter. Any other status,
                            // or a parse exception, shows the retry text.
                            if (res?.statusCode()==200L){
                                val info=JSON.parseObject(cont, YdtVideoUI.Page::class.java)
                                if (info!=null){
                                    mPage=info.page
                                    info.data?.let {
                                        handler.post {
                                            datas.addAll(it)
                                            moreText?.text="没有更多了"
                                            zxvAdapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                                return
                            }else {
                                handler.post {
                                    moreText?.text="加载失败，请重试"
                                }
                            }
                            Log.d("ruis-$TAG","req err(${res?.statusCode()}):$cont")
                        }catch (e:Exception){
                            Log.e("ruis-$TAG","loadZxvs json err:",e)
                            handler.post {
                                moreText?.text="加载失败，请重试"
                            }
                        }
                    }
                })
    }
    /**
     * Backs zxvAdapter. It is cleared in loadZxvs and filled only inside handler.post blocks.
     */
    val datas = LinkedList<YdtVideoUI>()
    /**
     * Both adapters inflate home_zxv_item. They differ only in the holder class and the list they
     * read. pos is set before update.
     */
    private val zxvAdapter = object : RecyclerView.Adapter<VideosHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosHolder {
            return VideosHolder(LayoutInflater.from(this@PlayActivity).inflate(R.layout.home_zxv_item, parent, false))
        }
        override fun getItemCount(): Int { return datas.size }
        override fun onBindViewHolder(holder: VideosHolder, position: Int) {
            holder.pos = position
            holder.update(datas[position])
        }
    }
    /**
     * Backs xgvAdapter. It is only ever appended to in this class.
     */
    val datax = LinkedList<ESVideoUI>()
    private val xgvAdapter = object : RecyclerView.Adapter<VideoxHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoxHolder {
            return VideoxHolder(LayoutInflater.from(this@PlayActivity).inflate(R.layout.home_zxv_item, parent, false))
        }
        override fun getItemCount(): Int { return datax.size }
        override fun onBindViewHolder(holder: VideoxHolder, position: Int) {
            holder.pos = position
            holder.update(datax[position])
        }
    }
    /**
     * Searches for related videos with {"q": title} and parses the reply as an ESVideoUI array.
     * Failures are only logged and leave the list as it is.
     */
    private fun loadXgvs(tit:String?) {
        if (StringUtils.isBlank(tit)) return
        if (isreqXgvs) return
        isreqXgvs=true
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/videox").doJsonsAsyn(com.alibaba.fastjson.JSON.toJSONBytes(mapOf("q" to tit)),
                object : HttpCallback{
                    override fun err(errs: Exception?) {
                        isreqXgvs=false
                        Log.e("ruis-$TAG","loadZxvs err:",errs)
                    }
                    override fun ok(res: prisazo.Response?) {
                        try {
                            isreqXgvs=false
                            val cont=res?.bodyReadAlls()
                            if (res?.statusCode()!=200L){
                                Log.d("ruis-$TAG","loadXgvs err(${res?.statusCode()}):$cont")
                                return
                            }
                            // A null parse result ends the callback. Otherwise all items are
                            // appended on the main thread before the adapter is refreshed.
                            val info=JSON.parseArray(cont, ESVideoUI::class.java) ?: return
                            info.let {
                                handler.post {
                                    datax.addAll(it)
                                    xgvAdapter.notifyDataSetChanged()
                                }
                            }
                        }catch (e:Exception){
                            Log.e("ruis-$TAG","loadXgvs json err:",e)
                        }
                    }
                })
    }
    /**
     * Returning true stops the web view from opening any URL that contains one of the listed
     * account, payment or download host fragments. Every other URL is logged and loads normally.
     */
    private val webClient=object : WebViewClient(){
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.contains("cps.youku.com") || url.contains("pay.youku.com")
                    || url.contains("account.youku.com") || url.contains("cnpassport.youku.com")
                    || url.contains("mcgi.v.qq.com") || url.contains("dldir1.qq.com")
            ){
                return true
            }
            Log.d("ruis-$TAG","shouldOverrideUrlLoading1:$url")
            return false
        }
    }
    private val chromeClient=object : WebChromeClient(){
        // The view the page hands over for native full-screen playback. onHideCustomView removes
        // it from rootLyt.
        private var playView:View?=null
        // Sizes the progress image to the container width times progress/100. For example, a
        // 720-pixel container at progress 45 gives a 324-pixel bar.
        override fun onProgressChanged(view: WebView?, progress: Int) {
            super.onProgressChanged(view, progress)
            handler.post {
                val rlp= progressLyt.layoutParams
                val ln=(rlp.width.toFloat()*progress/100).toInt()
                progressImg.layoutParams= RelativeLayout.LayoutParams(ln,ViewGroup.LayoutParams.MATCH_PARENT)
                // Each time progress reaches 100, the bar is hidden and a per-host script may run.
                // For ifmurl matching one of two host fragments, the script replaces the onclick
                // of that page's full-screen or widescreen button so a tap calls iRuis.fullClick.
                // Errors are caught inside the script and logged through iComm.logd.
                if (progress>=100){
                    progressLyt.visibility=View.GONE
                    if (mInfo?.ifmurl?.contains("qq.com") == true) {
                        webView?.loadUrl("javascript:(function() {try{   var nods=document.getElementsByClassName('tvp_fullscreen_button');window.iComm.logd('tvp_fullscreen_button button! onclick1!'+(nods==null));   nods[0].onclick=function(){       window.iRuis.fullClick()   };   window.iComm.logd('tvp_fullscreen_button button! onclick2');}catch(e){window.iComm.logd('tvp_fullscreen_button button! err'+e);}})();")
                    }
                    if (mInfo?.ifmurl?.contains("bilibili.com") == true) {
                        webView?.loadUrl("javascript:(function() {try{   var nods=document.getElementsByClassName('btn-widescreen')[0].childNodes;window.iComm.logd('btn-widescreen button! onclick1!'+(nods==null)+',ln:'+(nods.length));   nods[0].onclick=function(){       window.iRuis.fullClick()   };   window.iComm.logd('btn-widescreen button! onclick2');}catch(e){window.iComm.logd('tvp_fullscreen_button button! err'+e);}})();")
                    }
                }
            }
        }
        // Places the page's player view over rootLyt at full size, then switches to sensor
        // landscape with the full-screen flag.
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            playView=view
            view.layoutParams= ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            rootLyt.addView(view)
            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d("ruis-$TAG","onShowCustomView")
        }
        // Removes the player view if one was shown, and returns to portrait without the
        // full-screen flag.
        override fun onHideCustomView() {
            if (playView!=null)
                rootLyt.removeView(playView)
            requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d("ruis-$TAG","onHideCustomView")
        }
    }
    /**
     * Built on first use and reused for every startDown. startDown shows it, and both callbacks
     * dismiss it on the main thread.
     */
    private val hub: KProgressHUD by lazy {
        KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍后").setDetailsLabel("视频解析中...")
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
    }
    /**
     * Asks /app/v/source to parse the video for download, sending fs, vid, kf=true and the app
     * signs. It uses the shared isreq guard. A successful parse opens a single-choice quality
     * picker.
     */
    fun startDown() {
        if (isreq) return
        isreq = true
        hub.show()
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/v/source")
                .doJsonsAsyn(com.alibaba.fastjson.JSON.toJSONBytes(mapOf("fs" to this.mFs, "vid" to this.mId, "kf" to true, "signs" to Prisazo.getAppSigns())),
                        object : HttpCallback {
                            override fun err(errs: Exception?) {
                                isreq = false
                                Log.e("ruis-$TAG", "startDown err:", errs)
                                runOnUiThread {
                                    hub.dismiss()
                                    showToast("网络错误")
                                }
                            }

                            override fun ok(res: Response?) {
                                try {
                                    isreq = false
                                    runOnUiThread { hub.dismiss() }
                                    val cont = res?.bodyReadAlls()
                                    Log.d("ruis-$TAG", "startDown stat(${res?.statusCode()}):$cont")
                                    // A non-200 response shows its body in a dialog rather than a
                                    // toast.
                                    if (res?.statusCode() != 200.toLong()) {
                                        runOnUiThread {
                                            val mbuild=CircleDialog.Builder()
                                                    .setTitle("提示")
                                            mbuild.setText(cont?:"")
                                                    .setPositive("确定", null)
                                                    .show(supportFragmentManager)
                                        }
                                        return
                                    }
                                    MobclickAgent.onEvent(this@PlayActivity, "jiexi")
                                    val info = JSON.parseObject(cont, JxVideo::class.java)
                                    info?.let {
                                        jxInfo=it
                                        // Refreshes the user info after a successful parse.
                                        ruisUtils.getUserInfo()
                                        Log.d("ruis-$TAG", "startDown ok(${jxInfo?.title}):${jxInfo?.info?.streams?.size}")
                                        // names and selKeys are built in the same loop, so picker
                                        // row i maps to selKeys[i]. Streams with a null quality
                                        // are skipped. For example, {hd: 720P, sd: null} gives
                                        // names ["720P-size"] and selKeys ["hd"].
                                        val names=ArrayList<String>()
                                        selKeys.clear()
                                        jxInfo?.info?.streams?.let {
                                            for (kv in it) {
                                                if (kv.value.quality==null) continue;
                                                names.add("${kv.value.quality}-${ioUtils.getFileSize(kv.value.size)}")
                                                selKeys.add(kv.key)
                                            }
                                        }
                                        val mAdapter=CheckedAdapter(this@PlayActivity, names.toTypedArray(), true)
                                        runOnUiThread {
                                            // No usable stream shows an error toast instead of the
                                            // picker.
                                            if (names.isEmpty()) {
                                                showToast("内容有错误")
                                                return@runOnUiThread
                                            }
                                            // The positive button passes the raw response text to
                                            // startDownClick, which queues it with the manager.
                                            val mbuild=CircleDialog.Builder()
                                                    .configDialog { params -> params.backgroundColorPress = Color.CYAN }
                                                    .setTitle(jxInfo?.info?.site?:"请选择清晰度")
                                                    mbuild.setSubTitle(jxInfo?.title.toString())
                                                    .configItems { params -> params.bottomMargin = 12 }
                                                    .setPositive("下载", View.OnClickListener { startDownClick(cont) })
                                                    .setNegative("取消", null)
                                                    .setItems(mAdapter, object : OnLvItemClickListener {
                                                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                                                            // A row tap records its index and toggles it in the
                                                            // single-choice adapter. Returning false is what the
                                                            // listener reports after the tap.
                                                            selPos=position
                                                            mAdapter?.toggle(position,names[position])//单选模式
                                                            return false
                                                        }
                                                    })
                                                    .show(supportFragmentManager)
                                            // the first item is preselected
                                            selPos=0
                                            // Row 0 is preselected right after the dialog is
                                            // shown, so downloading without a tap uses the first
                                            // stream.
                                            mAdapter?.toggle(0,names[0])//单选模式
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("ruis-$TAG", "loadData json err:", e)
                                }
                            }
                        })
    }

    /**
     * Rebuilt by each startDown. Positions match the picker rows.
     */
    var selKeys=ArrayList<String>()
    /**
     * Turns the picked stream into a download record and queues it. Any exception shows a generic
     * error toast.
     */
    private fun startDownClick(conts:String?) {
        try {
            // The same xid goes to both the database record and the manager's queue item.
            val bid = prisazo.Prisazo.newXid()
            val key=selKeys.get(selPos)
            Log.d("ruis-$TAG", "selPos:${selPos},key:${selKeys.get(selPos)}")
            val nod = jxInfo?.info?.streams?.get(key)
            val rmdl = prisazo.DataDownVideo()
            rmdl.setXid(bid)
            rmdl.setFs(jxInfo?.fs)
            rmdl.setVid(jxInfo?.vid)
            rmdl.setTitle(jxInfo?.title)
            rmdl.setImgs(jxInfo?.imgs)
            rmdl.setKeys(key)
            rmdl.setQxds(nod?.quality)
            // ln is the number of segment URLs. Zero, or a missing stream, aborts before anything
            // is stored.
            rmdl.setLn(nod?.urls?.size?.toLong() ?: 0)
            rmdl.setStat(1L)
            rmdl.setStatus(0L)
            if (rmdl.getLn() <= 0) {
                showToast("内容有错误");
                return;
            }
            // The first URL's ext becomes the record's extension. A blank one aborts as well.
            rmdl.setExts(nod?.urls?.get(0)?.ext)
            if (StringUtils.isBlank(rmdl.getExts())) {
                showToast("内容有错误");
                return;
            }
            // The record is stored before the manager is given the item and the raw parse
            // response.
            ruisUtils.dbDownVideo.add(rmdl)
            Log.d("ruis-$TAG", "signm:${Prisazo.getAppMD5Signs()}， DownVideoMgr run:${Prisazo.getDownVideoMgr().isRun()}")
            Prisazo.getDownVideoMgr().adds(prisazo.DownVideoItem().apply { setXid(bid) }, conts)
            // On success, a dialog offers to open DownsActivity.
            CircleDialog.Builder()
                    .setTitle("提示").setText("添加下载成功，是否去查看？")
                    .setNegative("否", null)
                    .setPositive("是", View.OnClickListener { v -> startActivity(Intent(this, DownsActivity::class.java)) })
                    .show(supportFragmentManager)
        } catch (e: Exception) {
            showToast("出现错误，非常抱歉")
            Log.e("ruis-$TAG", "startDownClick err:", e)
        }
    }

    /**
     * Sends a like for fs and vid, using the shared isreq guard. A non-200 response shows its body
     * as a toast.
     */
    private fun zanFun() {
        if (isreq) return
        isreq = true
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/zanv")
                .doJsonsAsyn(com.alibaba.fastjson.JSON.toJSONBytes(mapOf("fs" to this.mFs, "vid" to this.mId)),
                        object : HttpCallback {
                            override fun err(errs: Exception?) {
                                isreq = false
                                Log.e("ruis-$TAG", "zanFun err:", errs)
                                runOnUiThread {
                                    showToast("网络错误")
                                }
                            }

                            override fun ok(res: prisazo.Response?) {
                                try {
                                    isreq = false
                                    val cont = res?.bodyReadAlls()
                                    Log.d("ruis-$TAG", "zanFun stat(${res?.statusCode()}):$cont")
                                    if (res?.statusCode() != 200.toLong()) {
                                        runOnUiThread { showToast(cont) }
                                        return
                                    }
                                    runOnUiThread { showToast("收到一个赞^-^")
                                        // The count shown is the zans value from loadData plus
                                        // one, not a fresh count. With zans 7 every successful
                                        // like displays 8.
                                        zansText.text="赞:${(mInfo?.zans?:0)+1}"
                                    }
                                } catch (e: Exception) {
                                    Log.e("ruis-$TAG", "zanFun ex err:", e)
                                }
                            }
                        })
    }
    /**
     * The methods called by page scripts through "iRuis". Each one does its view work inside
     * handler.post, so it runs on the main thread.
     */
    private inner class JsInterface{
        @JavascriptInterface
        fun back(){
            handler.post { finish() }
        }
        /**
         * Hides the progress layer.
         */
        @JavascriptInterface
        fun loadOK(){
            handler.post { progressLyt.visibility=View.GONE }
        }
        /**
         * Replaces the title and play count with the values the page supplies.
         */
        @JavascriptInterface
        fun info(tit:String,plays:String){
            handler.post {
                titleText.text=tit
                playsText.text="播放：$plays"
            }
        }
        /**
         * Toggles full screen: enters it when no layout params are saved, leaves it otherwise.
         */
        @JavascriptInterface
        fun fullClick(){
            handler.post {
                Log.d("ruis-$TAG","ON fullClick")
                if (oldWebLytPar==null)
                    fullScreen()
                else
                    outfullScreen()
            }
        }
    }
}
