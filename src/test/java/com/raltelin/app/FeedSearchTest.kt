/*
 * Robolectric tests for the home feed, the notice, banner, ad and badge, the search tab and
 * SearchActivity, all run against the stub server the tests share. HomeScreenTest supplies the
 * shared helpers: building HomeActivity, finding a page's views, scrolling to the end to load the
 * next page, firing a pull to refresh, reading dialog texts and sending raw POSTs to the stub.
 * Each test opens a screen, polls until the adapter count reaches the number it expects, then
 * checks texts, visibility and started intents. Values kept through Prisazo (the closed notice,
 * the badge count) and the stub's state live on from one screen or test to the next.
 */
package com.raltelin.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.raltelin.app.activity.*
import com.raltelin.app.ui.home.HomeFragment
import com.raltelin.app.ui.home.SearchFragment
import com.raltelin.app.utils.ruisUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prisazo.Prisazo
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/** Helpers of the home screen's tests: the home screen, its pages, scrolling, dialogs, a stub login. */
abstract class HomeScreenTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume before returning it.
     */
    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    /**
     * Reified so the type filter works at run time; first() throws if the activity holds no
     * fragment of that type.
     */
    inline fun <reified F : Fragment> HomeActivity.page(): F = supportFragmentManager.fragments.filterIsInstance<F>().first()
    fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)
    /**
     * The adapter's count, which includes rows that are not laid out; it fails if the list has no
     * adapter.
     */
    fun count(rv: RecyclerView) = rv.adapter!!.itemCount
    /**
     * Only rows currently attached as children are read, so this can be shorter than count(rv);
     * every row must contain a titText.
     */
    fun titles(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.titText).text.toString() }
    /**
     * Going to the top first makes the second scroll a real change even when the view is already
     * at the end; the target is the content's full height, which scrollTo clamps.
     */
    fun NestedScrollView.toEnd() { scrollTo(0, 0); scrollTo(0, getChildAt(0).height) }
    /**
     * Each call takes the next started intent off the shadow's queue, so consecutive calls see
     * consecutive launches.
     */
    fun next(a: android.app.Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * The sleep lets a background answer come in; idle then runs whatever it posted to the main
     * thread.
     */
    fun settle() { Thread.sleep(300); idle() }
    /**
     * Depth-first walk; buttons are TextViews too, so dialog buttons are returned and can be
     * clicked.
     */
    fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Dialogs that have since closed are skipped.
     */
    fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }
    fun dialogText() = dialogTexts().joinToString("|") { it.text }
    /** A pull to refresh: the spinner's end (an animation Robolectric does not draw) calls the app's listener. */
    fun pull(s: SwipeRefreshLayout) {
        // Setting the flag only shows the spinner, so the listener is then pulled out of the
        // private mListener field by reflection and called directly.
        s.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
    /** Frames for a smooth scroll (Robolectric does not draw). */
    fun frames(v: View) = repeat(60) { idle(16); v.computeScroll() }
    /**
     * The X-Token header is sent even when token is left empty.
     */
    fun post(path: String, body: String, token: String = ""): String {
        val c = URL(api.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("X-Token", token)
        c.outputStream.use { it.write(body.toByteArray()) }
        // Bodies of 400 and above come from errorStream, so callers can still parse an error
        // answer.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
    }
    /** Logs user01 in at the stub and keeps it as LoginActivity does; returns the token. */
    fun login(): String {
        // The stub answers with uid, name and token fields.
        val j = JSON.parseObject(post("/app/lg/login", """{"name":"user01","pass":"pass123"}"""))
        ruisUtils.dbMainUser.login(j.getString("uid"), j.getString("name"), j.getString("token"))
        return j.getString("token")
    }
}

class FeedSearchTest : HomeScreenTest() {
    /**
     * yyyy-MM-dd in the default time zone, the form the badge test stores under dates.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    @Test
    fun homeFeedPagesAndRefresh() {
        val f = home().page<HomeFragment>()
        val rv = f.v<RecyclerView>(R.id.zxvRecyView); val sv = f.v<NestedScrollView>(R.id.scrollView)
        waitFor { count(rv) == 4 }
        assertEquals("高中地理：地球的运动", titles(rv)[0])
        // The stub's feed has 10 items served 4 per page: 4, then 8, then 2 more for 10.
        sv.toEnd(); waitFor { count(rv) == 8 }
        sv.toEnd(); waitFor { count(rv) == 10 }
        // A scroll after the short last page adds nothing and shows the end-of-list text.
        sv.toEnd()
        assertEquals("没有更多了", f.moreText!!.text.toString())
        // Back at the top, a refresh drops to the first page's 4 rows and the spinner stops.
        sv.scrollTo(0, 0); pull(f.refreshLyt!!)
        waitFor { count(rv) == 4 && !f.refreshLyt!!.isRefreshing }
    }

    /** Answers change the feed and banner lists on the main thread; a refresh empties the shown list; leaving early is safe. */
    @Test
    fun homeListsChangeOnMainThread() {
        // Built while holding api's lock.
        val f = synchronized(api) { home().page<HomeFragment>() }
        val rv = f.v<RecyclerView>(R.id.zxvRecyView)
        // imgs is private, so it is read by reflection.
        val imgs = HomeFragment::class.java.getDeclaredField("imgs").apply { isAccessible = true }.get(f) as List<*>
        waitOff { !f.isreq && RuisApplication.getInstance().uiParam != null }
        // Until the main thread runs, the answers are not applied: the list still shows 0 rows and
        // imgs still has 4 entries.
        assertEquals(0, count(rv)); assertEquals(4, imgs.size)
        // One idle applies them: 4 feed rows and 2 banner images.
        idle(); assertEquals(4, count(rv)); assertEquals(2, imgs.size)
        // With the lock held, the shown rows are gone 100 ms after the pull, before any new page
        // arrives.
        synchronized(api) { pull(f.refreshLyt!!); idle(100); assertEquals(0, rv.childCount) }
        waitFor { count(rv) == 4 }
        // A second home screen is built and fully destroyed while the lock is held; the sleep and
        // idle after it deliver its late answers, and the test only needs nothing to throw.
        synchronized(api) { Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop().destroy() }
        Thread.sleep(500); idle()   // the ad answer reaches a screen already left
    }

    @Test
    fun homeNoticeBannerAdBadgeLinks() {
        val a = home(); val f = a.page<HomeFragment>()
        // Waits for both the ad image and the badge before checking anything.
        waitFor { f.advImg!!.visibility == View.VISIBLE && f.ticlesCorner!!.visibility == View.VISIBLE }
        // The notice text is fetched straight from the stub to compare with the screen.
        val notice = JSON.parseObject(post("/app/pub/param", "{}")).getString("notice")
        assertEquals(notice, f.v<TextView>(R.id.noticeTxt).text.toString())
        f.v<View>(R.id.noticeClsBtn).performClick()
        assertEquals(View.GONE, f.v<View>(R.id.noticeLyt).visibility)
        // Closing the notice stores its text under noticecs, which noticeKeptClosedNewShown relies
        // on.
        assertEquals(notice, String(Prisazo.dataGetParam("noticecs").value))
        // The banner's first child is a ViewPager holding 2 pages.
        assertEquals(2, (f.convenientBanner!!.getChildAt(0) as ViewPager).adapter!!.count)
        f.advImg!!.performClick()
        // Tapping the ad opens the stub's link page and hides the ad.
        assertEquals(api.url() + "/page/link.html", next(a).dataString)
        assertEquals(View.GONE, f.advImg!!.visibility)
        assertEquals("5", f.ticlesCorner!!.findViewById<TextView>(R.id.lnText).text.toString())
        f.v<View>(R.id.ticlesText).performClick()
        // Opening the articles clears the badge and stores its count of 5 under ticleln.
        assertEquals(TiclesActivity::class.java.name, next(a).component!!.className)
        assertEquals(View.GONE, f.ticlesCorner!!.visibility)
        assertEquals(5, JSON.parseObject(String(Prisazo.dataGetParam("ticleln").value)).getIntValue("ln"))
        f.v<View>(R.id.searchBtn).performClick()
        // An empty query only shows a toast; no activity is started.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).peekNextStartedActivity())
        f.v<EditText>(R.id.searchEdit).setText("数学"); f.v<View>(R.id.searchBtn).performClick()
        assertEquals("数学", next(a).getStringExtra("q"))
        f.v<View>(R.id.dhwlText).performClick()
        // The intent from dhwlText is used to build SearchActivity, whose edit box is then filled
        // with the query it carried.
        val s = Robolectric.buildActivity(SearchActivity::class.java, next(a).also { assertEquals(SearchActivity::class.java.name, it.component!!.className) }).setup().get()
        val srv = s.findViewById<RecyclerView>(R.id.scvRecyView)
        waitFor { count(srv) == 1 }; idle()
        assertEquals(listOf("初中物理：光的折射"), titles(srv)); assertEquals("物理", s.findViewById<EditText>(R.id.searchEdit).text.toString())
        // dhboxText sends an empty sel extra.
        f.v<View>(R.id.dhboxText).performClick(); assertEquals("", next(a).getStringExtra("sel"))
        // Both the button and its label open DownsActivity.
        for (id in listOf(R.id.downsBtn, R.id.downsText)) {
            f.v<View>(id).performClick(); assertEquals(DownsActivity::class.java.name, next(a).component!!.className)
        }
    }

    @Test
    fun homePagingBusyFlag() {
        val f = home().page<HomeFragment>()
        val rv = f.v<RecyclerView>(R.id.zxvRecyView); val sv = f.v<NestedScrollView>(R.id.scrollView)
        waitFor { count(rv) == 4 }
        // The second scroll comes while page 2 is still loading and must not send a second
        // request.
        sv.toEnd(); sv.toEnd()   // two scrolls to the end before the page answers: one request
        waitFor { count(rv) >= 8 }; settle()
        // 8 distinct titles shows that page 2 was not added twice.
        assertEquals(8, count(rv)); assertEquals(8, titles(rv).toSet().size)
    }

    @Test
    fun noticeKeptClosedNewShown() {
        val notice = JSON.parseObject(post("/app/pub/param", "{}")).getString("notice")
        // Storing the current notice as already closed should keep it hidden on the next screen.
        Prisazo.dataSetParam("noticecs", notice.toByteArray(), "string", "")
        var f = home().page<HomeFragment>()
        // Loading is taken as having progressed once the ad is visible, and only then is the
        // notice checked.
        waitFor { f.advImg!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, f.v<View>(R.id.noticeLyt).visibility)
        // A different stored text counts as an older notice, so the current one is shown again.
        Prisazo.dataSetParam("noticecs", "旧的公告".toByteArray(), "string", "")
        f = home().page<HomeFragment>()
        waitFor { f.advImg!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, f.v<View>(R.id.noticeLyt).visibility)
        assertEquals(notice, f.v<TextView>(R.id.noticeTxt).text.toString())
    }

    @Test
    fun badgeCountsAgainstKept() {
        // Builds a fresh home screen after storing a kept date and count, and returns the badge
        // text, or null when the badge is hidden.
        fun badge(dates: String, ln: Int): String? {
            Prisazo.dataSetParam("ticleln", JSON.toJSONBytes(mapOf("dates" to dates, "ln" to ln)), "map", "")
            val f = home().page<HomeFragment>()
            // mLn reaching 5 means the stub's count has arrived.
            waitFor { f.mLn == 5 }; settle()
            return if (f.ticlesCorner!!.visibility == View.VISIBLE) f.ticlesCorner!!.findViewById<TextView>(R.id.lnText).text.toString() else null
        }
        // Same day, kept 3 against 5: the badge shows 5 - 3 = 2; kept 5 gives 0, so it is hidden;
        // an older date ignores the kept count and shows all 5.
        assertEquals("2", badge(today, 3))
        assertNull(badge(today, 5))
        assertEquals("5", badge("2000-01-01", 5))
    }

    @Test
    fun videoSearch() {
        val a = home()
        ((a.findViewById<ViewGroup>(R.id.tabbar)).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val f = a.page<SearchFragment>()
        val rv = f.v<RecyclerView>(R.id.search_videos_res); val sv = f.v<NestedScrollView>(R.id.scrollView)
        val top = f.v<View>(R.id.top_btn)
        waitFor { count(rv) == 4 }
        // Videos page like the feed: 4, 8, then 10.
        sv.toEnd(); waitFor { count(rv) == 8 }
        sv.toEnd(); waitFor { count(rv) == 10 }
        // The back-to-top button is showing after the list has been scrolled.
        assertEquals(View.VISIBLE, top.visibility)
        // The scroll is smooth, so frames drive it to the top, where the button hides again.
        top.performClick(); frames(sv)
        assertEquals(0, sv.scrollY); assertEquals(View.GONE, top.visibility)
        f.v<EditText>(R.id.home_search_edit).setText("数学"); f.v<View>(R.id.home_search_btn).performClick()
        waitFor { count(rv) == 3 }; idle()
        // Every result title contains the query.
        assertTrue(titles(rv).all { it.contains("数学") })
        // Searching again empties the shown rows at once; the new answer appears only after the
        // main thread runs.
        synchronized(api) { f.v<View>(R.id.home_search_btn).performClick(); idle(100); assertEquals(0, rv.childCount) }
        Thread.sleep(500); assertEquals(0, count(rv))   // the answer waits for the main thread
        waitFor { count(rv) == 3 }
        // A single space counts as empty input, so the query is trimmed before the check.
        f.v<EditText>(R.id.home_search_edit).setText(" "); f.v<View>(R.id.home_search_btn).performClick()
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        // A q extra starts a search as soon as the activity opens.
        val s = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("q", "英语")).setup().get()
        val srv = s.findViewById<RecyclerView>(R.id.scvRecyView)
        waitFor { count(srv) == 1 }; idle()
        assertEquals(listOf("初中英语：一般现在时"), titles(srv))
        // As in the fragment, a new search clears the rows before any answer arrives.
        synchronized(api) { s.findViewById<View>(R.id.searchBtn).performClick(); idle(); assertEquals(0, srv.childCount) }
        waitOff { !s.isreq }; assertEquals(0, s.datas.size)   // the answer changes the list on the main thread
        waitFor { count(srv) == 1 }
    }

    @Test
    fun searchActivityCapAndBlank() {
        org.robolectric.RuntimeEnvironment.setQualifiers("h400dp")
        val s = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val sv = s.findViewById<NestedScrollView>(R.id.scrollView); val more = s.findViewById<TextView>(R.id.moreText)
        waitFor { s.mPage == 1 }
        // Each scroll to the end loads one more page, up to page 20.
        for (p in 2..20) { sv.toEnd(); waitFor { s.mPage == p } }
        sv.toEnd()
        // A scroll past page 20 sends no request and shows the end-of-list text.
        assertEquals("没有更多了", more.text.toString()); assertFalse(s.isreq)
        s.findViewById<View>(R.id.searchBtn).performClick()
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast())
        // The blank search is refused, leaving page 20 and the 10 loaded items as they were.
        assertEquals(20, s.mPage); assertEquals(10, s.datas.size)
    }
}
