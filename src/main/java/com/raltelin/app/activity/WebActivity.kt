/*
 * Shows a URL passed in the "url" intent extra inside an X5WebView that is built in code and added
 * to the webLyt layout, with JavaScript on, file access off and mixed content blocked. The iComm
 * JavaScript bridge is attached only when that starting URL is on the ApiHost host. While such a
 * bridged page is open, links to other hosts open in a new WebActivity, which has no bridge. The
 * title bar follows the page title, and back steps through the page history before leaving.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.raltelin.app.R
import com.raltelin.app.ui.CommJsInterface
import com.raltelin.app.ui.widget.X5WebView
import com.raltelin.app.utils.ruisUtils
import org.apache.commons.lang3.StringUtils

class WebActivity : AppCompatActivity() {
    /**
     * Stays null when onCreate finishes early on a blank URL, so every use goes through ?. and
     * onDestroy then does nothing to it.
     */
    private var webView: X5WebView? = null
    /**
     * The URL the activity was started with, not the page shown now; webClient compares links
     * against it.
     */
    private var mUrl:String =""
    private val webClient: WebViewClient = object :
        WebViewClient() {
        // Example: started on an ApiHost page, a link to another host starts a new WebActivity and
        // returns true, so this bridged view stays put; in the new activity mUrl is off-host, so
        // its own links return false and load in place.
        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
            // a page with the native bridge opens other sites' pages in a WebActivity of their own
            if (!onApiHost(mUrl) || onApiHost(url)) return false
            startActivity(Intent(this@WebActivity, WebActivity::class.java).putExtra("url", url))
            return true
        }
    }

    // only pages of the app's own server get the native bridge
    private fun onApiHost(url: String?) = Uri.parse(url ?: "").host == Uri.parse(ruisUtils.ApiHost).host

    private val chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, progress: Int) {
            // Runs on every progress step; until the page has a title the label shows
            // "Loading...".
            findViewById<TextView>(R.id.titText).text = webView?.title ?: "Loading..."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Goes through onBackPressed so the web history is walked first, while the close button
        // leaves at once.
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { finish() }

        mUrl = intent.getStringExtra("url") ?: ""
        // Finishing before the view is created keeps webView null for the rest of the lifecycle.
        if (StringUtils.isBlank(mUrl)) {
            finish()
            return
        }
        Log.d("ruis-WebActivity","url:"+mUrl)
        webView = X5WebView(this)

        webView?.settings?.setSupportZoom(true)
        webView?.settings?.setUseWideViewPort(true)
        webView?.settings?.setLoadWithOverviewMode(true)
        webView?.settings?.setLoadsImagesAutomatically(true)
        webView?.settings?.setAllowFileAccess(false)
        webView?.settings?.setJavaScriptEnabled(true)
        webView?.settings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // mixedContentMode only exists from API 21; it stops http resources loading inside https
        // pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 兼容5.0+
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW // 设置加载混合模式
        }
        // Added before loadUrl so the first page already sees iComm; off-host starting URLs never
        // get it.
        if (onApiHost(mUrl)) webView?.addJavascriptInterface(CommJsInterface(), "iComm")
        webView?.setWebViewClient(webClient)
        webView?.setWebChromeClient(chromeClient)
        findViewById<RelativeLayout>(R.id.webLyt).addView(
            webView, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        )
        // and load the URL
        webView?.loadUrl(mUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops loading and destroys the view before it is detached from webLyt.
        webView?.stopLoading()
        webView?.destroy()
        val layout = findViewById<RelativeLayout>(R.id.webLyt)
        layout?.removeView(webView)
    }

    override fun onBackPressed() {
        // Only when the view has no history does the default back handling finish the activity.
        if (webView?.canGoBack()==true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
