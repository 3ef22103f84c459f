/*
 * Tests PlayActivity for a single video: its details, the web page, the related and latest lists,
 * liking, full screen, and the comment panel with paging, replies, posting and liking. play()
 * builds the activity from an intent carrying fs and the video id, runs the body and always
 * destroys it. The getters re-read the current controller's views, and row(i) gives the comment
 * panel's holder at a position, or null while that row is not laid out. Tests that need a user
 * call logIn first to get a new account with no likes yet; callsNeedingLoginShowTheError calls
 * logOut.
 */
package com.raltelin.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.raltelin.app.activity.LoginActivity
import com.raltelin.app.activity.PlayActivity
import com.raltelin.app.ui.widget.PinglunLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class PlayTest : AppTest() {
    private lateinit var ctl: ActivityController<PlayActivity>
    /**
     * A getter, so it always reads the controller of the test that is running.
     */
    private val a get() = ctl.get()
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private val pl get() = v<PinglunLayout>(R.id.pinglunLyt)
    private val plList get() = pl.findViewById<RecyclerView>(R.id.plRecyView)
    /**
     * Cast to a nullable holder, since rows off screen have none.
     */
    private fun row(i: Int) = plList.findViewHolderForAdapterPosition(i) as PinglunLayout.Holder?
    private fun cont(h: RecyclerView.ViewHolder) = h.itemView.findViewById<TextView>(R.id.contTxt).text.toString()

    private fun play(id: String, body: () -> Unit) {
        val i = Intent(RuntimeEnvironment.getApplication(), PlayActivity::class.java).putExtra("fs", "play").putExtra("id", id)
        ctl = Robolectric.buildActivity(PlayActivity::class.java, i).setup()
        try { body() } finally { ctl.pause().stop().destroy() }
    }

    private fun openComments() {
        v<View>(R.id.plBtn).performClick()
        assertTrue(pl.isShow())
        // Loading is over once moreText no longer shows the loading text.
        waitFor { pl.findViewById<TextView>(R.id.moreText).text != "正在加载..." }
    }

    private fun send(s: String) {
        // The toast count is taken first, so a new toast is noticed even when its text matches the
        // previous one.
        val n = ShadowToast.shownToastCount()
        pl.findViewById<EditText>(R.id.pinglunEdit).setText(s)
        pl.findViewById<View>(R.id.addPlBtn).performClick()
        waitFor { ShadowToast.shownToastCount() > n }
    }

    @Test
    fun playShowsVideoRelatedAndLatest() = play("106") {
        waitFor { text(R.id.titleText) == "高中生物：细胞的结构" }
        assertTrue(text(R.id.playsText).matches(Regex("播放:\\d+")))
        assertTrue(text(R.id.zansText).matches(Regex("赞:\\d+")))
        assertTrue(text(R.id.downsText).matches(Regex("下载:\\d+")))
        assertEquals(View.GONE, v<View>(R.id.tipLyt).visibility)
        // The web view loads the stub's page for this video id.
        assertTrue(shadowOf(a.webView).lastLoadedUrl.endsWith("//127.0.0.1:${api.port()}/page/play/106.html"))
        val xgv = v<RecyclerView>(R.id.xgvRecyView)
        waitFor { xgv.adapter!!.itemCount > 0 }
        // Related videos are the other 高中 titles, never the current one.
        assertTrue(a.datax.all { it.title!!.contains("高中") && it.title != "高中生物：细胞的结构" })
        waitFor { v<RecyclerView>(R.id.zxvRecyView).adapter!!.itemCount == 4 }
    }

    @Test
    fun likeCountsOnce() {
        logIn()
        play("107") {
            waitFor { text(R.id.titleText).isNotEmpty() }
            // The count before liking; one like adds 1, and a second like is refused.
            val zans = text(R.id.zansText).removePrefix("赞:").toInt()
            v<View>(R.id.xinBtn).performClick()
            waitFor { toast() == "收到一个赞^-^" }
            assertEquals("赞:${zans + 1}", text(R.id.zansText))
            v<View>(R.id.xinBtn).performClick()
            waitFor { toast() == "已经赞过了" }
        }
    }

    @Test
    fun fullScreenInAndOut() = play("108") {
        val web = v<View>(R.id.webLyt)
        val box = web.parent
        v<View>(R.id.fullBtn).performClick()
        // Full screen asks for sensor landscape, moves webLyt into rootLyt and sets the fullscreen
        // flag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertSame(v<View>(R.id.rootLyt), web.parent)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Back leaves full screen with a portrait request instead of finishing the activity.
        a.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        // The change to portrait is delivered by hand, and only then is webLyt returned to its old
        // parent with the flag cleared.
        ctl.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertSame(box, web.parent)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
        assertFalse(a.isFinishing)
    }

    @Test
    fun commentsPageAndReplies() = play("101") {
        v<View>(R.id.plBtn).performClick(); assertTrue(pl.isShow())
        // The first page waits for the main thread, so the adapter is still empty.
        waitOff { !pl.isreq }; assertEquals(0, plList.adapter!!.itemCount)   // the page waits for the main thread
        waitFor { pl.findViewById<TextView>(R.id.moreText).text != "正在加载..." }
        assertEquals(4, plList.adapter!!.itemCount)
        // 4 of the 5 comments are shown, and the title carries the total.
        assertEquals("评论(5)", pl.findViewById<TextView>(R.id.titText).text)
        // A scroll that stops loads the fifth comment.
        plList.smoothScrollBy(0, 50); plList.stopScroll()        // a scroll that ends loads the next page
        waitFor { plList.adapter!!.itemCount == 5 }
        assertEquals("没有更多了", pl.findViewById<TextView>(R.id.moreText).text)
        // Each of the 5 rows must be laid out; the one starting 通分那里 is picked by its text.
        val c2 = (0..4).map { row(it)!! }.single { cont(it).startsWith("通分那里") }
        assertEquals("----查看回复(1)----", c2.hfTxt.text)
        c2.hfTxt.performClick()
        // Replies open empty and fill in once the main thread runs.
        waitOff { !pl.isreq }; assertEquals(0, c2.hfRecyView.adapter!!.itemCount)
        waitFor { c2.hfRecyView.adapter!!.itemCount == 1 }
        assertTrue(cont(c2.hfRecyView.findViewHolderForAdapterPosition(0)!!).startsWith("同意，第二遍就懂了"))
        // Reopening comments clears the rows at once, then the first 4 load again.
        synchronized(api) { v<View>(R.id.plBtn).performClick(); idle(100); assertEquals(0, plList.childCount) }
        waitFor { plList.adapter!!.itemCount == 4 }
    }

    @Test
    fun postReplyAndLikeComment() {
        logIn()
        play("104") {
            openComments()
            // A blank comment is refused with a toast.
            send(" ")
            assertEquals("请输入内容", toast())
            send("讲得真好")
            assertEquals("发布成功", toast())
            // The new comment is listed first.
            waitFor { row(0)?.let { cont(it).startsWith("讲得真好") } == true }
            // Tapping a comment makes it the reply target, shown in the edit box's hint.
            row(0)!!.lineLyt.performClick()
            assertTrue(pl.findViewById<EditText>(R.id.pinglunEdit).hint.startsWith("回复 @"))
            send("谢谢")
            assertEquals("发布成功", toast())
            waitFor { row(0)?.hfTxt?.text == "----查看回复(1)----" }
            row(0)!!.xinBtn.performClick()
            waitFor { toast() == "收到一个赞^-^" }
            // The comment's like count goes from 0 to 1.
            assertEquals("1", row(0)!!.xinTxt.text)
        }
    }

    @Test
    fun callsNeedingLoginShowTheError() {
        // Without a user, liking and posting show 请先登录, and download opens LoginActivity.
        logOut()
        play("110") {
            waitFor { text(R.id.titleText).isNotEmpty() }
            assertNull(RuisApplication.getInstance().userInfo)
            v<View>(R.id.xinBtn).performClick()
            waitFor { toast() == "请先登录" }
            openComments()
            send("没登录也想说")
            assertEquals("请先登录", toast())
            v<View>(R.id.downBtn).performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }
}
