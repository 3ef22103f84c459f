/*
 * Tests the My page (logged out, then logged in as user01 with a paged list of liked videos) and
 * the app's update check. myPage covers the logged-out texts and links, the profile after login,
 * paging to 10 liked videos, the reload on a LoginEvent, and the edit-profile and recharge links.
 * likedListServerError swaps in a token the stub refuses and checks that the failed page keeps the
 * rows already shown. updateCheck raises the stub's version to 24 and restores 23 in a finally
 * block, since the stub is shared.
 */
package com.raltelin.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.raltelin.app.activity.LoginActivity
import com.raltelin.app.activity.MineInfoActivity
import com.raltelin.app.activity.RechargeActivity
import com.raltelin.app.event.LoginEvent
import com.raltelin.app.ui.home.MineFragment
import com.raltelin.app.utils.ruisUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prisazo.Prisazo
import java.io.File

class MineUpdateTest : HomeScreenTest() {
    /** user01 likes every video, so its liked list has 10 whatever other tests liked. */
    private fun likeAll(token: String) = (101..110).forEach { post("/app/user/zanv", """{"vid":"$it","fs":"play"}""", token) }

    @Test
    fun myPage() {
        val a = home(); val f = a.page<MineFragment>()
        val nick = f.v<TextView>(R.id.nickText); val rv = f.v<RecyclerView>(R.id.vsRecyView)
        waitFor { f.moreText!!.text.toString() == "未登录" }
        assertEquals("请登录", nick.text.toString())
        val img = f.v<ImageView>(R.id.profileImg)
        // Robolectric's bitmap description names the resource the bitmap was decoded from, so the
        // default avatar shows as mipmap/usern.
        fun avatar() = shadowOf((img.drawable as BitmapDrawable).bitmap).description
        assertTrue(avatar().contains("mipmap/usern"))
        // While logged out, recharge and login both open LoginActivity.
        f.v<View>(R.id.rechBtn).performClick(); assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
        f.v<View>(R.id.loginBtn).performClick(); assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
        likeAll(login()); ruisUtils.getUserInfo()
        // Liked videos come 4 per page: 4, 8, then 10.
        waitFor { count(rv) == 4 }
        val u = RuisApplication.getInstance().userInfo
        assertEquals("u1000001", u.uid)
        assertEquals(u.nick, nick.text.toString()); assertEquals("积分：${u.jifen}", f.v<TextView>(R.id.zansText).text.toString())
        assertEquals(View.GONE, f.v<View>(R.id.loginBtn).visibility)
        waitFor { !avatar().contains("mipmap/usern") }
        val sv = f.v<NestedScrollView>(R.id.scrollView)
        sv.toEnd(); waitFor { count(rv) == 8 }
        sv.toEnd(); waitFor { f.moreText!!.text.toString() == "没有更多了" }
        assertEquals(10, count(rv))
        // With api's lock held, a LoginEvent clears the shown rows at once.
        synchronized(api) { EventBus.getDefault().post(LoginEvent()); idle(100); assertEquals(0, rv.childCount) }
        Thread.sleep(500); assertEquals(0, count(rv))   // page 1 waits for the main thread
        waitFor { count(rv) == 4 }
        f.v<View>(R.id.bjzlBtn).performClick(); assertEquals(MineInfoActivity::class.java.name, next(a).component!!.className)
        f.v<View>(R.id.rechBtn).performClick(); assertEquals(RechargeActivity::class.java.name, next(a).component!!.className)
    }

    @Test
    fun likedListServerError() {
        likeAll(login())
        val f = home().page<MineFragment>(); val rv = f.v<RecyclerView>(R.id.vsRecyView)
        waitFor { count(rv) == 4 }
        // A token the stub refuses makes the next page fail.
        ruisUtils.dbMainUser.login("u1000001", "user01", "expired")
        f.v<NestedScrollView>(R.id.scrollView).toEnd()
        waitFor { f.moreText!!.text.toString() == "加载失败，请重试" }
        // The 4 rows already shown stay.
        assertEquals(4, count(rv))
    }

    @Test
    fun updateCheck() {
        val apks = File(RuisApplication.getInstance().appPath, "apk")
        val a = home()
        // At version 23, the first dialog shown contains 盗版 and no upgrade dialog appears.
        waitFor { Prisazo.getAppVChecker().serVersion() == 23L && dialogText().contains("盗版") }; settle()
        // Nothing is downloaded and no upgrade is flagged.
        assertFalse(apks.exists()); assertFalse(RuisApplication.getInstance().needUpv)
        assertFalse(dialogText().contains("升级提示"))
        a.finish()
        // The next home screen sees version 24, downloads 24.apk into the apk folder and shows the
        // upgrade dialog.
        api.setVersion(24)
        try {
            val b = home()
            waitFor { dialogText().contains("升级提示") }
            assertEquals("stand-in update package, version 24", File(apks, "24.apk").readText())
            // The last 确定 among the showing dialogs is the upgrade dialog's button.
            dialogTexts().last { it.text.toString() == "确定" }.performClick()
            val i: Intent = next(b)
            // Confirming launches an install view of the package through the app's FileProvider.
            assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
            assertEquals("com.raltelin.app.fileprovider", i.data!!.authority)
            assertFalse(RuisApplication.getInstance().needUpv)
        } finally { api.setVersion(23) }
    }
}
