/*
 * Shows an article in an embedded web view. The page comes either from a server lookup using the
 * "aid" extra or straight from the "url" extra, and the activity closes at once when both are
 * blank. The web view starts 1px tall. When the chrome client reports 100% progress, the view is
 * expanded to fill webLyt, the loading panel is hidden, and a script makes every page image call
 * the iRuis bridge, which opens ImageActivity. The web client sends links to WebActivity unless
 * their host is mp.weixin.qq.com, and back steps through page history before leaving the screen.
 */
package com.raltelin.app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.raltelin.app.R
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.ui.CommJsInterface
import com.raltelin.app.ui.widget.X5WebView
import com.raltelin.app.utils.ruisUtils

import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import org.apache.commons.lang3.StringUtils

class TicleActivity : RuisActivity() {
    /**
     * Used in log tags, always with the "ruis-" prefix.
     */
    val TAG = this::class.java.simpleName
    private val handler = Handler()
    private var webView: X5WebView? = null
    /**
     * Blocks overlapping loadData requests; it is set before the request is sent and cleared in
     * both the error and success callbacks.
     */
    private var isreq = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticle)

        findViewById<ImageView>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { finish() }

        val aid = intent.getStringExtra("aid") ?: ""
        val url = intent.getStringExtra("url") ?: ""
        // Null extras were already turned into "" above, so blank here means missing, empty or
        // whitespace only.
        if (StringUtils.isBlank(aid) && StringUtils.isBlank(url)) {
            finish()
            return
        }

        // All settings and bridges are attached before any load starts further down.
        webView = X5WebView(this)
        webView?.settings?.setSupportZoom(true)
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.loadsImagesAutomatically = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page then never loads HTTP subresources; the property is only set on API 21
            // and above.
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // The injected image script logs through this iComm bridge and reports taps through the
        // iRuis bridge added below.
        webView?.addJavascriptInterface(CommJsInterface(), "iComm")
        webView?.webViewClient = webClient
        webView?.webChromeClient = chromeClient
        val webLyt = findViewById<RelativeLayout>(R.id.webLyt)
        // kept 1px high until the page has finished loading
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1)
        webLyt.addView(webView, lp)

        webView?.addJavascriptInterface(JsInterface(), "iRuis")

        // When both extras are present, aid takes precedence and the url extra is ignored.
        if (StringUtils.isNotBlank(aid)) {
            loadData(aid)
        } else if (StringUtils.isNotBlank(url)) {
            webView?.loadUrl(url)
        } else {
            finish()
        }

    }
    /**
     * webView is still null when onCreate finished early, so the safe calls then do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView?.stopLoading()
        webView?.destroy()
        val webLyt = findViewById<RelativeLayout>(R.id.webLyt)
        webLyt?.removeView(webView)
    }

    /**
     * Pages the view has navigated to are unwound first, and only when there is no history does
     * the activity handle back itself.
     */
    override fun onBackPressed() {
        webView?.let {
            if (it.canGoBack()) {
                it.goBack()
                return
            }
        }
        super.onBackPressed()
    }

    inner class JsInterface {
        @JavascriptInterface
        fun image(imgUrl: String?) {
            this@TicleActivity.runOnUiThread {
                val intent = Intent()
                intent.setClass(this@TicleActivity, ImageActivity::class.java)
                intent.putExtra("url", imgUrl)
                startActivity(intent)
            }
        }
    }

    private val webClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, uri: String): Boolean {
            if (Uri.parse(uri).host == "mp.weixin.qq.com") return false
            val intent = Intent()
            intent.setClass(this@TicleActivity, WebActivity::class.java)
            intent.putExtra("url", uri)
            startActivity(intent)
            return true
        }
    }


    private val chromeClient = object : WebChromeClient() {
        // The progress bar width is derived from the declared layout width, not the measured one:
        // with a width of 400 px at 35%, 400 * 1.0 * 35 / 100 gives 140 px.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            this@TicleActivity.runOnUiThread {
                kotlin.run {
                    var pcent = findViewById<TextView>(R.id.progressText)
                    pcent.text = "$newProgress%"
                    val progressLyt = findViewById<RelativeLayout>(R.id.progressLyt)
                    val pwidth = progressLyt.layoutParams.width
                    val plp = RelativeLayout.LayoutParams(
                        (pwidth * 1.0f * newProgress / 100).toInt(),
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    val progressImg = findViewById<ImageView>(R.id.progressImg)
                    progressImg.layoutParams = plp
                    // At 100 the 1px placeholder height is replaced by full size so the page
                    // becomes visible.
                    if (newProgress >= 100) {
                        val loadText = findViewById<TextView>(R.id.loadText)
                        loadText?.text = "点击重试"
                        webView?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        val loadLyt = findViewById<LinearLayout>(R.id.loadLyt)
                        loadLyt.visibility = View.GONE
                        // make every image on the page open in ImageActivity when tapped
                        webView?.loadUrl("javascript:(function() {" +
                                "try{" +
                                "window.iComm.logd('imgs! onclick1!');   " +
                                "var nods=document.getElementsByTagName('img');" +
                                "window.iComm.logd('nods:'+(nods==null));" +
                                "for(var i=0;i<nods.length;i++){   " +
                                "nods[i].onclick=function(){       " +
                                "window.iRuis.image(this.src);   " +
                                "};" +
                                "};   " +
                                "window.iComm.logd('imgs ! onclick2');" +
                                "}catch(e){" +
                                "window.iComm.logd('tvp_fullscreen_button button! err'+e);" +
                                "}})();")
                    }
                }
            }
        }
    }

    /**
     * Posts the JSON body {"aid": aid} to ApiHost + "/app/pub/ticle", and UI work inside the
     * callbacks is posted with runOnUiThread. A non-200 reply shows its raw body as a toast, while
     * a 200 reply is parsed as a map whose "url" entry is loaded.
     */
    private fun loadData(aid: String) {
        // A call made while a request is still pending returns without sending anything.
        if (this.isreq) return
        this.isreq = true
        val api = Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/ticle")
        val rbod = JSON.toJSONBytes(mapOf("aid" to aid))
        api.doJsonsAsyn(rbod, object : HttpCallback {
            override fun err(errs: Exception?) {
                this@TicleActivity.isreq = false
                Log.e("ruis-$TAG", "loadData err:", errs)
            }

            override fun ok(res: Response?) {
                try {
                    this@TicleActivity.isreq = false
                    val json = res?.bodyReadAlls()
                    Log.d("ruis-$TAG", "req stat(${res?.statusCode()}):$json")
                    // A null response or any status other than 200 (compared as a Long) counts as
                    // failure.
                    if (res == null || res.statusCode() != 200L) {
                        this@TicleActivity.runOnUiThread {
                            showToast(json)
                        }
                        return
                    }
                    // A null parse result ends the callback silently, and malformed JSON falls
                    // through to the catch, where it is only logged.
                    val data = JSON.parseObject(json, HashMap::class.java) as HashMap<String, Any>? ?: return
                    this@TicleActivity.runOnUiThread {
                        webView?.loadUrl(data["url"].toString())
                    }
                } catch (ex: Exception) {
                    Log.e("ruis-${this@TicleActivity.TAG}", "loadData json err:", ex)
                }
            }
        })
    }
}
