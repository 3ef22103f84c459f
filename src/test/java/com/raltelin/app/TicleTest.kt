/*
 * Robolectric tests for the article list, the article screen, the web page screen, the image
 * viewer and the recharge QR code, run against the server at api.url(). Activities get string
 * extras such as aid and url, and the tests poll with waitFor because answers arrive off the main
 * thread. Many checks read the WebView's shadow: the last loaded URL, its WebViewClient's override
 * decisions, and the JavaScript objects added as iRuis and iComm. The recharge test decodes the
 * PNG the activity writes and checks that the share Intent carries the same bytes.
 */
package com.raltelin.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bm.library.PhotoView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.raltelin.app.activity.*
import com.raltelin.app.bean.UserInfo
import com.raltelin.app.ui.CommJsInterface
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Articles, an article, web pages, images and the recharge QR code. */
class TicleTest : AppTest() {
    private inline fun <reified A : android.app.Activity> start(vararg extras: Pair<String, String>): A =
        Robolectric.buildActivity(A::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Titles of the rows the RecyclerView has laid out. Rows off screen are not counted, so this
     * can be fewer than the loaded data.
     */
    private fun titles(a: TiclesActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.scvRecyView)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.titText).text.toString() }
    }

    /**
     * The WebView is taken as the first child of webLyt, not looked up by id.
     */
    private fun web(a: android.app.Activity) = a.findViewById<RelativeLayout>(R.id.webLyt).getChildAt(0) as WebView

    @Test
    fun articlesSearchAndOpen() {
        val a = start<TiclesActivity>()
        waitFor { titles(a).size == 4 }
        assertEquals("寒假学习计划怎么定", titles(a)[0])
        a.findViewById<EditText>(R.id.searchEdit).setText("数学")
        // The click and the check run while the test holds api's monitor, so the list is seen
        // cleared to zero before any answer that needs that monitor can arrive.
        synchronized(api) { a.findViewById<View>(R.id.searchBtn).performClick(); idle(); assertEquals(0, titles(a).size) }
        waitOff { !a.isreq }; assertEquals(0, a.datas.size)   // the answer changes the list on the main thread
        // Only one article matches 数学.
        waitFor { titles(a) == listOf("数学学习的三个小技巧") }
        a.findViewById<RecyclerView>(R.id.scvRecyView).getChildAt(0).performClick()
        // Tapping a row opens TicleActivity with that article's aid as the aid extra.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(TicleActivity::class.java.name, next.component?.className)
        assertEquals("a2", next.getStringExtra("aid"))
    }

    @Test
    @Config(qualifiers = "h300dp")
    fun articlesPagingAndBlankSearch() {
        val a = start<TiclesActivity>()
        val sv = a.findViewById<NestedScrollView>(R.id.scrollView)
        waitFor { titles(a).size == 4 }
        // Pages 2 to 20 are loaded one per scroll to the bottom. Waiting for mPage == pg with no
        // request out checks that each scroll advances the page by exactly one.
        for (pg in 2..20) {
            sv.scrollTo(0, 0); sv.scrollTo(0, 100000)
            sv.scrollTo(0, 0); sv.scrollTo(0, 100000)   // again while the page is on its way: ignored
            waitFor { a.mPage == pg && !a.isreq }
        }
        assertEquals(5, titles(a).size)
        sv.scrollTo(0, 0); sv.scrollTo(0, 100000)
        // On the last page a further scroll shows 没有更多了 and sends no request.
        assertEquals("没有更多了", a.findViewById<TextView>(R.id.moreText).text.toString())
        assertFalse(a.isreq)
        // A blank query is refused before any request: the toast is shown, and neither isreq nor
        // the page changes.
        a.findViewById<EditText>(R.id.searchEdit).setText("  ")
        a.findViewById<View>(R.id.searchBtn).performClick()
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isreq)
        assertEquals(20, a.mPage)
    }

    @Test
    fun articleLinksAndImages() {
        val a = start<TicleActivity>("aid" to "a1")
        val w = web(a)
        // The article is loaded from the server's /page/ticle/ path for aid a1.
        waitFor { shadowOf(w).lastLoadedUrl == api.url() + "/page/ticle/a1.html" }
        // Reporting 100% progress makes the activity load script code that routes image taps to
        // window.iRuis.image; lastLoadedUrl then holds that code.
        shadowOf(w).webChromeClient.onProgressChanged(w, 100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(w).lastLoadedUrl.contains("window.iRuis.image(this.src)"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.settings.mixedContentMode)
        // A URL on the article domain stays in this WebView (false). A URL elsewhere that names
        // that domain only in its query opens a new activity with its url (true), so a substring
        // test on the whole URL would not tell these apart.
        assertFalse(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "https://mp.weixin.qq.com/s/a1"))
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "https://share.example/?from=mp.weixin.qq.com"))
        assertEquals("https://share.example/?from=mp.weixin.qq.com", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        // A link to the server's own page opens WebActivity with that url.
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, api.url() + "/page/link.html"))
        val link = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, link.component?.className)
        assertEquals(api.url() + "/page/link.html", link.getStringExtra("url"))
        (shadowOf(w).getJavascriptInterface("iRuis") as TicleActivity.JsInterface).image(api.url() + "/f/cover.png")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val img = shadowOf(a).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, img.component?.className)
        assertEquals(api.url() + "/f/cover.png", img.getStringExtra("url"))
    }

    @Test
    fun webPage() {
        val a = start<WebActivity>("url" to api.url() + "/page/link.html")
        val w = web(a)
        assertEquals(api.url() + "/page/link.html", shadowOf(w).lastLoadedUrl)
        // getAppXid must give the same value, at least 8 characters long, in two WebActivity
        // instances showing different pages.
        val js = shadowOf(w).getJavascriptInterface("iComm") as CommJsInterface
        val xid = js.getAppXid()
        assertTrue(xid.length >= 8)
        assertEquals(xid, start<WebActivity>("url" to api.url() + "/page/ticle/a1.html").let { (shadowOf(web(it)).getJavascriptInterface("iComm") as CommJsInterface).getAppXid() })
        // logd must accept null without throwing.
        js.logd("hello"); js.logd(null)
        assertFalse(w.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.settings.mixedContentMode)
        // another site's page opens in a WebActivity of its own, which has no native bridge
        assertTrue(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "https://other.example/p.html"))
        // The url extra of the started activity opens that page in a WebActivity of its own.
        val other = start<WebActivity>("url" to shadowOf(a).nextStartedActivity.getStringExtra("url")!!)
        assertNull(shadowOf(web(other)).getJavascriptInterface("iComm"))
        assertFalse(shadowOf(web(other)).webViewClient.shouldOverrideUrlLoading(web(other), "https://other.example/q.html"))
        // Links to the server's pages stay in the same WebView.
        assertFalse(shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, api.url() + "/page/ticle/a2.html"))
        // A blank url makes the activity finish at once.
        assertTrue(start<WebActivity>("url" to " ").isFinishing)
    }

    @Test
    fun imageViewer() {
        val a = start<ImageActivity>("url" to api.url() + "/f/cover.png")
        val v = a.findViewById<PhotoView>(R.id.imgView)
        // The drawable is set only once the image has loaded.
        waitFor { v.drawable != null }
        assertEquals(ImageView.ScaleType.MATRIX, v.scaleType)
        assertFalse(a.isFinishing)
        // A tap on the image closes the viewer; an empty url closes it on start.
        v.performClick()
        assertTrue(a.isFinishing)
        assertTrue(start<ImageActivity>("url" to "").isFinishing)
    }

    @Test
    fun rechargeQrCode() {
        // Without a user, the screen finishes itself.
        assertTrue(start<RechargeActivity>().isFinishing)
        RuisApplication.getInstance().userInfo = UserInfo().apply { uid = "u9"; name = "user9" }
        val a = start<RechargeActivity>()
        // The activity writes the QR code as a PNG under appPath/qrcode, named from the uid.
        val f = File(RuisApplication.getInstance().appPath, "qrcode/userRecharge-u9.png")
        val b = BitmapFactory.decodeFile(f.path)
        // getPixels fills width × height ARGB ints; a 200×200 bitmap, for example, gives 40000.
        // ZXing then turns them into luminance and binarizes them before decoding.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
        // The decoded text carries the user's name, user9, not the uid.
        assertEquals("http://wxs.vendor.example/wx/recharge/check?name=user9", text)
        a.findViewById<View>(R.id.qrcodeImg).performClick()
        // Tapping the QR code starts a chooser, and the actual ACTION_SEND share travels in its
        // EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The shared Uri must open through the content resolver and give the same bytes as the
        // written file.
        assertEquals(f.readBytes().toList(), a.contentResolver.openInputStream(uri)!!.readBytes().toList())
    }
}
