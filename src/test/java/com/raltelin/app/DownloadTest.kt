/*
 * Robolectric tests for video downloads against the stub API, covering the PlayActivity download
 * flow, the two DownsActivity lists, the download database and the player and share screen.
 * Records go straight into ruisUtils.dbDownVideo, and files are checked under the per-xid download
 * folder. Activities run through start, which always tears them down. Dialogs are found by walking
 * the views of the newest showing DialogFragment, and their buttons are clicked by text. HTTP
 * answers come on other threads, so checks wait with waitFor while the main looper runs.
 */
package com.raltelin.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.raltelin.app.activity.DownsActivity
import com.raltelin.app.activity.PlayActivity
import com.raltelin.app.activity.PlaysActivity
import com.raltelin.app.ui.down.CheckedAdapter
import com.raltelin.app.ui.down.DownList1Adapter
import com.raltelin.app.ui.down.DownList2Adapter
import com.raltelin.app.ui.widget.JzvdVideoPlayer
import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prisazo.DataDownVideo
import prisazo.Prisazo
import java.io.File
import java.time.Duration

class DownloadTest : AppTest() {
    /**
     * A getter, so each use reads whatever ruisUtils.dbDownVideo holds at that moment.
     */
    private val db get() = ruisUtils.dbDownVideo
    private fun dir(xid: String) = File(RuisApplication.getInstance().sdAppPath + "/files/downv/" + xid)

    /** The core's database outlives a test: start each from no records. */
    private fun clearDowns() {
        // Only stats 1 and 2 are swept. Each pass reads find(s) once, then deletes its records by
        // id.
        for (s in 1L..2L) db.find(s).let { a -> for (i in 0 until a.len()) db.del(a.get(i).id) }
    }

    /**
     * Stores a two-part (ln = 2) mp4 record. stat defaults to 1, the state the first Downs list
     * shows as stopped, and id comes back from db.add.
     */
    private fun record(vid: String, keys: String, stat: Long = 1) = DataDownVideo().apply {
        xid = Prisazo.newXid(); fs = "play"; this.vid = vid; title = "视频$vid"; this.keys = keys
        qxds = keys; ln = 2; exts = "mp4"; this.stat = stat; status = 0
        id = db.add(this)
    }

    /**
     * Depth-first with the parent first: a group with children x and y yields the group, then x
     * and its subtree, then y.
     */
    private fun views(v: View): Sequence<View> =
        if (v is ViewGroup) sequenceOf(v) + (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else sequenceOf(v)

    /** The dialog on top (shown by a fragment transaction, so after the looper ran). */
    private fun dialogOrNull(a: FragmentActivity): View? = shadowOf(Looper.getMainLooper()).idle().let {
        // lastOrNull takes the most recently added DialogFragment whose dialog is still showing,
        // so a dismissed dialog beneath it is skipped.
        a.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true }?.dialog?.window?.decorView
    }
    private fun dialog(a: FragmentActivity) = dialogOrNull(a)!!
    /**
     * Returns false when no dialog shows, where dialog would throw, so it can be polled inside
     * waitFor.
     */
    private fun dialogHas(a: FragmentActivity, p: (View) -> Boolean) = dialogOrNull(a)?.let { views(it).any(p) } == true

    /**
     * first throws when no TextView has exactly that text, which fails the test at the click.
     */
    private fun click(root: View, text: String) =
        views(root).filterIsInstance<TextView>().first { it.text == text }.performClick()

    /**
     * The finally pauses, stops and destroys the activity even when body fails an assertion.
     */
    private fun <A : Activity> start(c: Class<A>, vararg extras: Pair<String, String>, body: (A) -> Unit) {
        val i = Intent(RuntimeEnvironment.getApplication(), c).apply { extras.forEach { putExtra(it.first, it.second) } }
        val ctl = Robolectric.buildActivity(c, i).setup()
        try { body(ctl.get()) } finally { ctl.pause().stop().destroy() }
    }

    private fun lists(a: DownsActivity): Pair<RecyclerView, RecyclerView> {
        // Both lists carry the id vlist, so adapter type tells them apart: the first holds
        // unfinished downloads, the second finished ones.
        val l = views(a.window.decorView).filterIsInstance<RecyclerView>().filter { it.id == R.id.vlist }.toList()
        return l.first { it.adapter is DownList1Adapter } to l.first { it.adapter is DownList2Adapter }
    }

    /** A finger held on v past the long-press time, then lifted. */
    private fun longPress(v: View) {
        // Idling one second passes the long-press timeout, so the long click fires before
        // ACTION_UP.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1f, 1f, 0)); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while row i is unbound, so waits on its text stay false until the row appears.
     */
    private fun jd(l: RecyclerView, i: Int) =
        l.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.jdText)?.text?.toString()

    /**
     * Needs ffprobe on the path. It prints the container duration in seconds as one number.
     */
    private fun duration(f: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

    @Test
    fun downloadFromPlayJoinsPartsAndOpensDowns() {
        // Confirms the notice, picks the second quality and downloads. The record must exist at
        // once with the chosen keys, then reach stat 2 with both parts joined into one all.mp4 of
        // about two seconds.
        logIn(); clearDowns()
        start(PlayActivity::class.java, "fs" to "play", "id" to "105") { a ->
            waitFor { a.mInfo != null }
            a.findViewById<View>(R.id.downBtn).performClick()
            waitFor { dialogHas(a) { it is TextView && it.text == "会员前3次免费试用解析下载！请点击确定开始" } }
            click(dialog(a), "确定")
            waitFor { dialogHas(a) { it is ListView } }
            val list = views(dialog(a)).filterIsInstance<ListView>().single()
            val ad = list.adapter as CheckedAdapter
            fun checked(i: Int) = (ad.getView(i, null, list).findViewById<CheckedTextView>(android.R.id.text1)).isChecked
            assertEquals(2, ad.count)
            // Text is cut at the first dash, so only the quality and size before it are compared,
            // in any order.
            assertEquals(setOf("高清 320x240", "标清 160x120"), (0..1).map { ad.getItem(it)!!.substringBefore("-") }.toSet())
            // The picker opens with the first quality checked, and clicking item 1 moves the
            // single check to it.
            assertTrue(checked(0) && !checked(1))
            list.performItemClick(ad.getView(1, null, list), 1, 1)
            assertTrue(!checked(0) && checked(1))
            click(dialog(a), "下载")
            // Read right after the click, so the record must be stored before any part is fetched.
            val rec = db.find(1).get(0)
            assertEquals("105", rec.vid); assertEquals(a.selKeys[1], rec.keys); assertEquals(2L, rec.ln)
            waitFor { db.getx(rec.xid).stat == 2L }
            assertEquals(0L, db.count(1))
            val item = Prisazo.getDownVideoMgr().getItem(rec.xid)
            // The finished item stays in the manager with status -2 and full progress, and its
            // folder holds only the joined file.
            assertEquals(-2L, item.status()); assertEquals(100f, item.progress())
            assertEquals(listOf("all.mp4"), dir(rec.xid).list()!!.toList())
            assertEquals(2.0, duration(File(dir(rec.xid), "all.mp4")), 0.25)
            // 是 on the closing dialog must start DownsActivity.
            click(dialog(a), "是")
            assertEquals(DownsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun sourceWithoutQualityShowsErrorNotList() {
        logIn()
        // A one-off server on a free port answers every path with a stream entry that carries only
        // Size.
        val srv = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex ->
            val b = """{"fs":"play","vid":"105","title":"t","info":{"Site":"s","Streams":{"hd":{"Size":1}}}}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        val host = ruisUtils::class.java.getDeclaredField("ApiHost").apply { isAccessible = true }
        start(PlayActivity::class.java, "fs" to "play", "id" to "105") { a ->
            waitFor { a.mInfo != null }
            // ApiHost is swapped only after mInfo has loaded from the stub, so only startDown
            // reaches this server. The finally puts the stub URL back and stops the server.
            host.set(null, "http://127.0.0.1:" + srv.address.port)
            try { a.startDown(); waitFor { toast() == "内容有错误" } } finally { host.set(null, api.url()); srv.stop(0) }
            // The bad reply must end at the toast, with no quality list shown.
            assertFalse(dialogHas(a) { it is ListView })
        }
    }

    @Test
    fun downsRestartMovesToDoneThenPlaysAndDeletes() {
        logIn(); clearDowns()
        // A stat-1 record shows as stopped. Tapping it restarts the download, which moves it to
        // the second list, where the size text is the formatted length of all.mp4.
        val rec = record("109", "hd")
        start(DownsActivity::class.java) { a ->
            val (l1, l2) = lists(a)
            waitFor { jd(l1, 0) == "已停止" }
            assertEquals("视频109", l1.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.titText).text)
            l1.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemLyt).performClick()
            waitFor { l1.adapter!!.itemCount == 0 && jd(l2, 0) != null }
            val mp4 = File(dir(rec.xid), "all.mp4")
            assertEquals(ioUtils.getFileSize(mp4.length()), jd(l2, 0))
            val row = l2.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemLyt)
            row.performClick()
            // A tap on a finished row opens the player with its xid, while a long press starts
            // nothing and opens the delete dialog.
            assertEquals(rec.xid, shadowOf(a).nextStartedActivity.getStringExtra("xid"))
            longPress(row)
            assertNull(shadowOf(a).nextStartedActivity)
            click(dialog(a), "确定")
            assertEquals("删除成功", toast())
            // Deleting removes both the record and its folder.
            assertNull(db.getx(rec.xid)); assertFalse(dir(rec.xid).exists())
            waitFor { l2.adapter!!.itemCount == 0 }
        }
    }

    @Test
    fun failingSourceShowsErrorAndLongPressDeletes() {
        logIn(); clearDowns()
        // The test expects the stub to answer vid 999 with a missing-video error.
        val bad = record("999", "hd")
        start(DownsActivity::class.java) { a ->
            val l1 = lists(a).first
            waitFor { jd(l1, 0) == "已停止" }
            longPress(l1.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.itemLyt))
            // A long press on a stopped row creates no manager item, and 取消 keeps the record.
            assertNull(Prisazo.getDownVideoMgr().getItem(bad.xid)); click(dialog(a), "取消")
            l1.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemLyt).performClick()
            waitFor { jd(l1, 0) == "出错:视频不存在" }
            // The failed item stays in the manager with status -3, and the record stays at stat 1.
            assertEquals(-3L, Prisazo.getDownVideoMgr().getItem(bad.xid).status())
            assertEquals(1L, db.getx(bad.xid).stat)
            // performLongClick opens the same delete dialog as the touch sequence in longPress.
            l1.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemLyt).performLongClick()
            click(dialog(a), "确定")
            assertNull(db.getx(bad.xid))
            waitFor { l1.adapter!!.itemCount == 0 }
        }
    }

    @Test
    fun dbCountsAndFindsPerStat() {
        clearDowns()
        val a = record("101", "hd"); val b = record("102", "sd"); val c = record("103", "hd", 2)
        assertEquals(2L, db.count(1)); assertEquals(1L, db.count(2))
        // find returns one stat's records in insertion order, and the update on the next line
        // moves a from stat 1 to stat 2.
        assertEquals(listOf(a.xid, b.xid), (0 until db.find(1).len()).map { db.find(1).get(it).xid })
        assertEquals(c.xid, db.find(2).get(0).xid)
        db.update(db.getx(a.xid).apply { stat = 2 })
        assertEquals(1L, db.count(1)); assertEquals(2L, db.count(2))
        // del must also remove the record's folder, so the folder is created first to check that
        // it goes.
        dir(c.xid).mkdirs()
        assertTrue(db.del(c.id))
        assertEquals(1L, db.count(2)); assertFalse(dir(c.xid).exists())
        assertEquals(b.xid, db.find(1).get(0).xid)
    }

    @Test
    fun checkedAdapterSingleAndMultiModes() {
        val ctx = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(ctx)
        fun CheckedAdapter.on() = (0 until count).filter { (getView(it, null, parent) as CheckedTextView).isChecked }
        // true selects single mode: checking c unchecks a, and toggling the checked c again leaves
        // it checked.
        CheckedAdapter(ctx, arrayOf("a", "b", "c"), true).apply {
            toggle(0, "a"); toggle(2, "c"); assertEquals(listOf(2), on())
            toggle(2, "c"); assertEquals(listOf(2), on())
        }
        // The default mode toggles each item on its own.
        CheckedAdapter(ctx, arrayOf("a", "b", "c")).apply {
            toggle(0, "a"); toggle(2, "c"); assertEquals(listOf(0, 2), on())
            toggle(0, "a"); assertEquals(listOf(2), on())
        }
    }

    @Test
    fun playsSetsUpPlayerAndShares() {
        val rec = record("106", "sd", 2)
        // The file only has to exist, since the test checks the player's source path and the share
        // intent, not its contents.
        val mp4 = File(dir(rec.xid), "all.mp4")
.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        start(PlaysActivity::class.java, "xid" to rec.xid) { a ->
            val jz = a.findViewById<JzvdVideoPlayer>(R.id.jzVideo)
            assertEquals(mp4.path, jz.jzDataSource.currentUrl.toString())
            assertEquals("视频106", jz.titleTextView.text)
            a.findViewById<View>(R.id.shareBtn).performClick()
            click(dialog(a), "确定")
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action); assertEquals("video/mp4", send.type)
            // The stream is shared through the app's FileProvider authority, not as a raw file
            // path.
            assertEquals("com.raltelin.app.fileprovider", send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)
            // With the file gone, sharing again shows the missing-file toast instead of a chooser.
            mp4.delete()
            a.findViewById<View>(R.id.shareBtn).performClick()
            click(dialog(a), "确定")
            assertEquals("分享文件不存在", toast())
        }
    }
}
