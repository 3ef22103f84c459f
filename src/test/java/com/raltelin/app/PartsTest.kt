/*
 * Tests the local HTTP file proxy and several small reusable widgets. The proxy test writes a file
 * under the app's storage path, fetches it through Prisazo's local HTTP server and compares every
 * byte, then checks that a missing file gives 404. reusableParts builds a plain AppCompatActivity
 * and checks the download dialog's back button, HomeTestFragment's image, RoundCorner's text, the
 * SettingItemView parts in the profile layout, and JzvdVideoPlayer's state changes.
 */
package com.raltelin.app

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.jzvd.Jzvd
import com.raltelin.app.ui.home.HomeTestFragment
import com.raltelin.app.ui.play.CDownDialog
import com.raltelin.app.ui.widget.JzvdVideoPlayer
import com.raltelin.app.ui.widget.RoundCorner
import com.raltelin.app.ui.widget.SettingItemView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import prisazo.Prisazo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PartsTest : HomeScreenTest() {
    /**
     * The file path is URL-encoded into the path query parameter.
     */
    private fun get(port: Long, path: String) =
        URL("http://127.0.0.1:$port/proxy/vfile?path=" + URLEncoder.encode(path, "UTF-8")).openConnection() as HttpURLConnection

    @Test
    fun localFileProxy() {
        // 200,000 bytes repeating 0 to 250.
        val f = File(RuisApplication.getInstance().sdAppPath, "files/all.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        val port = Prisazo.getHttpServer().port()
        assertTrue(port > 0)
        get(port, f.path).let { assertEquals(200, it.responseCode); assertArrayEquals(f.readBytes(), it.inputStream.readBytes()) }
        assertEquals(404, get(port, f.path + ".none").responseCode)
    }

    @Test
    fun reusableParts() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val d = CDownDialog(a, 0).apply { show() }
        d.findViewById<View>(R.id.backBtn).performClick()
        assertFalse(d.isShowing)
        // The fragment shows the image resource it was given.
        val tf = HomeTestFragment(R.mipmap.loadimg)
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, tf).commitNow()
        assertEquals(R.mipmap.loadimg, shadowOf(tf.requireView().findViewById<ImageView>(R.id.testImg).drawable).createdFromResId)
        val rc = RoundCorner(a).apply { setText("7") }
        assertEquals("7", rc.findViewById<TextView>(R.id.lnText).text.toString())
        val info = LayoutInflater.from(a).inflate(R.layout.activity_mine_info, null)
        fun item(id: Int) = info.findViewById<SettingItemView>(id)
        fun vis(id: Int, part: Int) = item(id).findViewById<View>(part).visibility
        assertEquals("手机号", item(R.id.setItPhone).findViewById<TextView>(R.id.contText).text.toString())
        // Phone item: arrow hidden, divider shown; nick: arrow shown, icon hidden; grade: divider
        // hidden.
        assertEquals(View.INVISIBLE, vis(R.id.setItPhone, R.id.moreImg)); assertEquals(View.VISIBLE, vis(R.id.setItPhone, R.id.lineLyt))
        assertEquals(View.VISIBLE, vis(R.id.setItNick, R.id.moreImg)); assertEquals(View.INVISIBLE, vis(R.id.setItGrade, R.id.lineLyt))
        assertEquals(View.INVISIBLE, vis(R.id.setItNick, R.id.iconImg))
        val p = JzvdVideoPlayer(a).apply { a.setContentView(this); setUp(File(a.filesDir, "all.mp4").path, "t") }
        // Start moves the player to preparing.
        p.startButton.performClick(); assertEquals(Jzvd.STATE_PREPARING, p.state)
        p.onStatePlaying(); p.onAutoCompletion()
        // After playback completes, the player is back in the preparing state.
        assertEquals(Jzvd.STATE_PREPARING, p.state)
    }
}
