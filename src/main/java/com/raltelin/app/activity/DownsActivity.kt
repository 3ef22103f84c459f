/*
 * Shows two download lists as ViewPager2 pages built from DownPageHolder, kept in step with a
 * CommonTabLayout in both directions. list1Adapter and list2Adapter are public and assigned
 * outside this class. Until they are set, every refresh and poll call on them does nothing through
 * the safe calls. The polling thread is started once in onCreate and keeps looping while its
 * isRun() holds. The isUp flag decides whether a pass actually loads data. Pull-to-refresh reloads
 * both lists at once on the UI thread.
 */
package com.raltelin.app.activity

import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.raltelin.app.R
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.ui.down.DownList1Adapter
import com.raltelin.app.ui.down.DownList2Adapter
import com.raltelin.app.ui.down.DownPageHolder
import com.raltelin.app.ui.home.HomeTabEntity
import prisazo.GoRunner
import prisazo.Prisazo

/**
 * Two-tab download screen. A prisazo thread polls both lists once a second while the screen is
 * resumed.
 */
class DownsActivity: RuisActivity() {
    private val TAG: String = javaClass.simpleName
    /**
     * True only between onResume and onPause. While it is false, the polling loop skips loading
     * but keeps sleeping and counting toward the periodic clear.
     */
    private var isUp = false
    /**
     * Maps each page position to the holder last bound there. A rebind of the same position
     * replaces the entry.
     */
    private val holders = SparseArray<DownPageHolder>()
    var list1Adapter: DownList1Adapter? = null
    var list2Adapter: DownList2Adapter? = null
    private val pagerAdapter by lazy {
        object : RecyclerView.Adapter<DownPageHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownPageHolder {
                var view = LayoutInflater.from(this@DownsActivity)
                    .inflate(R.layout.down_list, parent, false)

                return DownPageHolder(this@DownsActivity, view)
            }

            override fun getItemCount(): Int {
                // The page count follows the tab count: 2 once setTabData has run, or 0 if tabBar
                // cannot be found.
                return this@DownsActivity.findViewById<CommonTabLayout>(R.id.tabBar)?.tabCount ?: 0
            }

            override fun onBindViewHolder(holder: DownPageHolder, position: Int) {
                holders.put(position, holder)
                holder.onBindView(position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downs)

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }

        findViewById<ViewPager2>(R.id.viewpager).adapter = pagerAdapter
        // With only two pages, a limit of 2 keeps both pages created and bound even when they are
        // not visible.
        findViewById<ViewPager2>(R.id.viewpager).offscreenPageLimit = 2

        findViewById<CommonTabLayout>(R.id.tabBar).setTabData(ArrayList<CustomTabEntity>().apply {
            add(HomeTabEntity("正在下载", R.mipmap.down, 0))
            add(HomeTabEntity("已下载", R.mipmap.down, 0))
        })

        findViewById<CommonTabLayout>(R.id.tabBar).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Passing false jumps straight to the page without a smooth scroll animation.
                this@DownsActivity.findViewById<ViewPager2>(R.id.viewpager)?.setCurrentItem(position, false)
            }

            override fun onTabReselect(position: Int) {

            }
        })

        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Called on every scroll frame with the leftmost visible page, so the selected tab
                // follows the finger during a swipe, not only when the swipe settles.
                findViewById<CommonTabLayout>(R.id.tabBar).currentTab = position
            }
        })

        updateStart()

        findViewById<SwipeRefreshLayout>(R.id.refreshLyt).setOnRefreshListener {
            refreshAll()
        }

        var dm = Prisazo.getDownVideoMgr()
        if (!dm.isRun()) {
            findViewById<TextView>(R.id.titText).setText("此版本已不可用，请升级!")
        }
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
        isUp = true
    }

    override fun onPause() {
        super.onPause()
        isUp = false
    }

    /**
     * Runs on the UI thread and notifies both adapters whatever loadData returns. List 2 gets true
     * here, while the poll passes false. The refresh spinner is not stopped here; the next polling
     * pass made while isUp is true stops it.
     */
    fun refreshAll() {
        list1Adapter?.loadData()
        list2Adapter?.loadData(true)
        list1Adapter?.notifyDataSetChanged()
        list2Adapter?.notifyDataSetChanged()
    }

    private fun updateStart() {
        Prisazo.newThread(object : GoRunner {
            override fun run() {
                var loopi = 0
                try {
                    while (isRun()) {
                        if (isUp) {
                            // Data is loaded on the prisazo thread. Each adapter is notified on
                            // the UI thread only if its loadData returned true.
                            var r1 = list1Adapter?.loadData() ?: false
                            var r2 = list2Adapter?.loadData(false) ?: false
                            runOnUiThread {
                                if (r1) {
                                    list1Adapter?.notifyDataSetChanged()
                                }
                                if (r2) {
                                    list2Adapter?.notifyDataSetChanged()
                                }
                                findViewById<SwipeRefreshLayout>(R.id.refreshLyt).setRefreshing(false)
                            }
                        }
                        Thread.sleep(1000)
                        // The post-increment compares the old value, so the check first passes
                        // when loopi was 11, on the twelfth pass, about every 12 seconds. After
                        // the reset the cycle repeats. This clear happens whether or not the
                        // screen is resumed.
                        if (loopi++ > 10) {
                            Prisazo.getDownVideoMgr().clear()
                            loopi = 0
                        }
                    }
                } catch (ex: Exception) {
                    // Any exception, including an interrupt during sleep, ends the loop for good.
                    // Polling is not restarted for this activity instance.
                    Log.e("ruis-" + TAG, "updateStart err:", ex)
                }
            }
        })
    }
}
