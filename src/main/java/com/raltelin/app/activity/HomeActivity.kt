/*
 * Runs the main screen: a four-page pager kept in step with a bottom tab bar, plus an upgrade
 * prompt and an exit-notice dialog driven by EventBus events. A tab tap moves the pager and a page
 * change moves the tab, so the two listeners mirror each other by index. The activity is
 * registered on the EventBus only between onStart and onStop, so InstallEvent and ExitEvent are
 * handled only in that window. confirmApk runs on every resume and on each InstallEvent, but shows
 * the upgrade dialog at most once per activity instance. Back must be pressed twice within two
 * seconds to leave.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import cn.youngkaaa.yviewpager.YFragmentPagerAdapter
import cn.youngkaaa.yviewpager.YViewPager

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.mylhyl.circledialog.CircleDialog
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.event.ExitEvent
import com.raltelin.app.event.InstallEvent
import com.raltelin.app.ntv.Gojni
import com.raltelin.app.ui.home.ActFragment
import com.raltelin.app.ui.home.HomeFragment
import com.raltelin.app.ui.home.HomeTabEntity
import com.raltelin.app.ui.home.MineFragment
import com.raltelin.app.ui.home.SearchFragment

import prisazo.Prisazo

import java.io.File

import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : RuisActivity() {
    private var installed = false
    /**
     * Latched true the first time the upgrade dialog is shown, so later resumes and InstallEvents
     * do not show it again for this activity instance.
     */
    private var showedCfm = false
    private val homeTabSelectListener =
    object : OnTabSelectListener {
        override fun onTabReselect(position: Int) {}
        // Index mapping works because the tab order given to setTabData matches the fragment order
        // added in pagerAdapter.
        override fun onTabSelect(position: Int) {
            val pager: YViewPager = findViewById(R.id.viewpager)
            pager.currentItem = position
        }
    }
    private val homePagerChanger =
    object :
        YViewPager.OnPageChangeListener {
        override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}
        override fun onPageScrollStateChanged(p0: Int) {}
        // Copies a swipe back onto the tab bar; together with the tab listener this keeps
        // currentTab and currentItem equal.
        override fun onPageSelected(pos: Int) {
            val layout: CommonTabLayout = findViewById(R.id.tabbar)
            layout.currentTab = pos
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        Gojni.startAppvCheck(this)

        val pager: YViewPager = findViewById(R.id.viewpager)
        // There are four pages, so every other page lies within a limit of 4 from the current one.
        pager.offscreenPageLimit = 4
        // pagerAdapter was built during construction, and its init block has already filled
        // fragmts.
        pager.setAdapter(pagerAdapter)
        findViewById<YViewPager>(R.id.viewpager).addOnPageChangeListener(homePagerChanger)
        findViewById<CommonTabLayout>(R.id.tabbar).setOnTabSelectListener(homeTabSelectListener)
        // Entries must stay in the same order as the fragments in pagerAdapter, index 0 through 3.
        findViewById<CommonTabLayout>(R.id.tabbar).setTabData(arrayListOf(
            HomeTabEntity("首页", R.mipmap.tab_home_select, R.mipmap.tab_home_unselect),
            HomeTabEntity("全网视频", R.mipmap.videohs, R.mipmap.video),
            HomeTabEntity("发现", R.mipmap.faxianh, R.mipmap.faxian),
            HomeTabEntity("我的", R.mipmap.tab_contact_select, R.mipmap.tab_contact_unselect)
        ))
        findViewById<CommonTabLayout>(R.id.tabbar).currentTab = 0
        // Puts a dot badge on index 2, the third tab.
        findViewById<CommonTabLayout>(R.id.tabbar).showDot(2)
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister in onStop; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on each resume, so an update file that appeared while the activity was
        // stopped and unregistered is still offered.
        confirmApk()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInstallEvent(e: InstallEvent) {
        confirmApk()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExitEvent(e: ExitEvent) {
        CircleDialog.Builder()
            .setTitle("系统提示")
            .setPositive("好的", null)
            .setText("你安装的软件是盗版，请卸载后到官网下载安装（vendor.example）！程序即将关闭！")
            .show(supportFragmentManager)
    }

    // region confirm apk install
    private fun confirmApk() {
        if (showedCfm) return
        // Each failed check returns before showedCfm is set, so a later call can still show the
        // dialog once the path is set and the file exists.
        if (RuisApplication.instance.needUpv) {
            if (StringUtils.isBlank(RuisApplication.instance.upvPath)) return
            val fl = File(RuisApplication.instance.upvPath)
            if (!fl.exists()) return
            // Set before the dialog opens, so choosing cancel also keeps it from showing again
            // here.
            showedCfm = true
            val checker = Prisazo.getAppVChecker()
            var msg = "有新版本要升级(${if (checker.isInWifi) "已在WIFI下缓存完毕" else "已缓存完毕"})，点击确定即可安装！"
            // A null uiParam gives null, which isNotBlank treats as blank, so nothing is appended.
            if (StringUtils.isNotBlank(RuisApplication.instance.uiParam?.versionds)) {
                msg += "\n${RuisApplication.instance.uiParam?.versionds}"
            }
            CircleDialog.Builder()
                .setTitle("升级提示")
                .setNegative("取消", null)
                .setPositive("确定") { installApk(fl) }
                .setText(msg)
                .show(supportFragmentManager)
        }
    }

    private fun installApk(fl: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                val fileuri = FileProvider.getUriForFile(this, "com.raltelin.app.fileprovider", fl)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.setDataAndType(fileuri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(
                    Uri.fromFile(fl),
                    "application/vnd.android.package-archive"
                )
            }
            startActivity(intent)
            // Runs only if startActivity returned without throwing; any exception lands in the
            // empty catch and leaves needUpv and installed unchanged.
            RuisApplication.instance.needUpv = false
            installed = true
        } catch (e: Exception) {}
    }
    // endregion

    private val fragmts = ArrayList<Fragment>()
    /**
     * fragmts is declared above this property, so it is already initialized when this init block
     * adds to it.
     */
    private val pagerAdapter =
    object : YFragmentPagerAdapter(supportFragmentManager) {
        init {
            fragmts.add(HomeFragment(this@HomeActivity))
            fragmts.add(SearchFragment(this@HomeActivity))
            fragmts.add(ActFragment(this@HomeActivity))
            fragmts.add(MineFragment(this@HomeActivity))
        }

        override fun getCount() = fragmts.size
        override fun getItem(i: Int) = fragmts.get(i)
    }

    private var backTm = 0L
    override fun onBackPressed() {
        // backTm starts at 0, so the first press always shows the toast; a second press 1500 ms
        // later exits, while one 2500 ms later shows the toast again and restarts the window.
        if (System.currentTimeMillis() - backTm > 2 * 1000) {
            backTm = System.currentTimeMillis()
            showToast("再按一次退出")
        } else super.onBackPressed()
    }
}
