/*
 * Robolectric tests for the launch screen and the home screen, built on HomeScreenTest's helpers.
 * MainActivity asks for the four permissions in perms. When all are granted it starts HomeActivity
 * after a delay and finishes; when they are denied it shows 请授权 and a retry button. The home tests
 * check that the tab bar and the pager stay in step, and that back must be pressed twice within a
 * short time to exit.
 */
package com.raltelin.app

import android.Manifest.permission.*
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.CommonTabLayout
import com.raltelin.app.activity.HomeActivity
import com.raltelin.app.ui.home.ActFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartHomeTest : HomeScreenTest() {
    private val perms = arrayOf(INTERNET, READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    /**
     * The tab bar's first child holds one view per tab, and clicking the i-th one selects tab i.
     */
    private fun HomeActivity.tab(i: Int) = ((findViewById<ViewGroup>(R.id.tabbar)).getChildAt(0) as ViewGroup).getChildAt(i).performClick()

    @Test
    fun grantedStartsHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("启动中", a.findViewById<TextView>(R.id.mainText).text.toString())
        // The start is delayed: after idle(450) nothing has been started, and after idle(50) more
        // HomeActivity has.
        idle(450); assertNull(shadowOf(a).nextStartedActivity)
        idle(50)
        assertEquals(HomeActivity::class.java.name, next(a).component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun deniedShowsRetry() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val btn = a.findViewById<Button>(R.id.permBtn)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
        assertEquals(View.GONE, btn.visibility)
        a.onRequestPermissionsResult(asked.requestCode, perms, IntArray(4) { PackageManager.PERMISSION_DENIED })
        assertEquals("请授权", a.findViewById<TextView>(R.id.mainText).text.toString())
        assertEquals(View.VISIBLE, btn.visibility)
        btn.performClick()
        assertNotSame(asked, shadowOf(a).lastRequestedPermission)
        // The retry asks again, but the permissions are still not granted. Draining every started
        // Intent shows that HomeActivity was never started.
        idle(1000); assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.component?.className == HomeActivity::class.java.name })
    }

    @Test
    fun homeTabsAndBack() {
        val a = home()
        val pager = a.findViewById<ViewPager>(R.id.viewpager); val tabs = a.findViewById<CommonTabLayout>(R.id.tabbar)
        assertEquals(4, tabs.tabCount); assertEquals(4, pager.adapter!!.count)
        a.tab(3); assertEquals(3, pager.currentItem)
        pager.currentItem = 1; assertEquals(1, tabs.currentTab)
        a.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast()); assertFalse(a.isFinishing)
        // After more than 2 s the second press counts as a new first press and only shows the hint
        // again. An immediate press after it exits.
        Thread.sleep(2100); a.onBackPressed(); assertFalse(a.isFinishing)   // the app reads the wall clock
        a.onBackPressed(); assertTrue(a.isFinishing)
    }

    @Test
    fun discoverPage() {
        val a = home()
        a.tab(2)
        val f = a.page<ActFragment>()
        assertTrue(f.isResumed)
        assertTrue(texts(f.requireView()).any { it.text.toString() == "敬请期待" })
    }
}
