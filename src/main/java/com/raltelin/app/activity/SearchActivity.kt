/*
 * Runs a paged video search screen. The query comes from the launching intent or the edit box, and
 * results fill a RecyclerView backed by the shared `datas` list. `loadData` posts the page number
 * and query as JSON. Its callback clears the `isreq` flag, stops the refresh spinner through
 * `handler`, and appends parsed results on the handler's thread. Page 1 comes from startup,
 * pull-to-refresh or a search. Later pages come from scrolling to the footer text, and each later
 * page follows the last page that loaded successfully (`mPage`).
 */
package com.raltelin.app.activity

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.raltelin.app.R
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.SearchVideoUI
import com.raltelin.app.ui.SearchvHolder
import com.raltelin.app.utils.ruisUtils
import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response
import java.util.LinkedList
import org.apache.commons.lang3.StringUtils

class SearchActivity : RuisActivity() {
    
    /**
     * Guard flag set while a request is in flight, so repeated scroll events or taps start no
     * second request; both callback paths reset it.
     */
    var isreq = false
    /**
     * Last page that parsed into a non-null list; the next scroll-triggered load asks for `mPage +
     * 1`.
     */
    var mPage = 0
    val TAG = this::class.java.simpleName
    private val imm by lazy {
        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
    }
    /**
     * Backing list for the adapter. Page 1 clears it; every later page is appended through
     * `handler.post`.
     */
    val datas = LinkedList<SearchVideoUI>()
    private val scvAdapter = object: RecyclerView.Adapter<SearchvHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchvHolder {
            val view = LayoutInflater.from(
                this@SearchActivity
            ).inflate(R.layout.searchv_item, parent, false)
            return SearchvHolder(view)
        }
        override fun getItemCount(): Int {
            return datas.size
        }
        override fun onBindViewHolder(holder: SearchvHolder, position: Int) {
            // The holder is told its adapter position before it renders the bound item.
            holder.pos = position
            val o = datas[position]
            holder.update(o)
        }
    }

    /**
     * Message 1 stops the pull-to-refresh spinner. Returning false lets the handler's own
     * `handleMessage` run afterwards.
     */
    val handler = Handler { msg ->
        if (msg.what == 1) { 
            findViewById<SwipeRefreshLayout>(R.id.refreshLyt)?.also {
                it.isRefreshing = false
            }
        }
        false
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        findViewById<ImageView>(R.id.backBtn).also {
            it.setOnClickListener {
                onBackPressed()
            }
        }

        // "q" takes priority over "sel". If neither extra is present, the box stays empty and the
        // first load sends an empty query.
        val t = intent.getStringExtra("q") ?: intent.getStringExtra("sel") ?: ""
        if (StringUtils.isNotBlank(t)) {
            findViewById<EditText>(R.id.searchEdit).also {
                it.setText(t)
            }
        }

        findViewById<ImageView>(R.id.searchBtn)?.also {
            it.setOnClickListener {
                searchFun()
            }
        }

        findViewById<EditText>(R.id.searchEdit)?.also {
            it.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFun()
                    true
                } else false
            }
        }

        findViewById<RecyclerView>(R.id.scvRecyView)?.also {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        findViewById<RecyclerView>(R.id.scvRecyView)?.also {
            it.adapter = scvAdapter
        }

        // Loads page 1 before the refresh listener exists, so the first load does not depend on a
        // swipe.
        loadData(1)

        findViewById<SwipeRefreshLayout>(R.id.refreshLyt)?.also {
            it.setOnRefreshListener {
                loadData(1)
            }
        }
        
        findViewById<NestedScrollView>(R.id.scrollView)?.also {
            it.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                if ((findViewById<NestedScrollView>(R.id.scrollView)!!.scrollY + findViewById<NestedScrollView>(R.id.scrollView)!!.height) >= (findViewById<TextView>(R.id.moreText)?.top
                    ?: 0)
                ) {
                    // 滚动到底部时加载下一页
                    loadData(mPage + 1)
                }
                val hei = findViewById<NestedScrollView>(R.id.scrollView)!!.scrollY
                // The back-to-top button appears only once the content has scrolled 200 px or
                // more.
                if (hei < 200) {
                    findViewById<ImageView>(R.id.topBtn)?.also {
                        it.visibility = View.GONE
                    }
                } else {
                    findViewById<ImageView>(R.id.topBtn)?.also {
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }
        
        // Starts hidden because no scroll event has run yet to decide its visibility.
        findViewById<ImageView>(R.id.topBtn)?.also {
            it.visibility = View.GONE
        }
        findViewById<ImageView>(R.id.topBtn)?.also {
            it.setOnClickListener {
                findViewById<NestedScrollView>(R.id.scrollView)?.also {
                    it.fullScroll(NestedScrollView.FOCUS_UP)
                }
            }
        }
    }

    private fun searchFun() {
        val q = findViewById<EditText>(R.id.searchEdit)?.text?.toString() ?: ""
        if (StringUtils.isBlank(q)) {
            showToast("请输入内容")
            return
        }
        // Restarts from page 1 with the current text, clearing earlier results. The keyboard is
        // then hidden using the decor view's window token, if a decor view exists.
        loadData(1)
        val view = this.window?.peekDecorView()
        if (view != null) {
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun loadData(pg: Int) {
        // Caps paging at 20. When `mPage` is 20, a scroll calls `loadData(21)`, which only sets
        // the footer text. It returns before touching `isreq` or sending a request.
        if (pg > 20) {
            findViewById<TextView>(R.id.moreText)?.also {
                it.text = "没有更多了"
            }
            return
        }
        if (isreq) {
            return
        }
        isreq = true
        // Any page at or below 1, including 0, counts as a fresh search and empties the list
        // before the request.
        if (pg <= 1) {
            datas.clear()
            scvAdapter.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.moreText)?.also {
            it.text = "正在加载..."
        }

        val q = findViewById<EditText>(R.id.searchEdit)?.text?.toString() ?: ""
        
        Log.d("ruis-${TAG}", "search req page:${pg}")

        Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/pub/search")
            .doJsonsAsyn(JSON.toJSONBytes(mapOf(
                "page" to pg,
                "q" to q,
            )), object : HttpCallback {
                override fun ok(res: Response?) {
                    try {
                        // The flag and the spinner are reset before the status check, so a failed
                        // response still allows the next attempt.
                        isreq = false
                        handler.sendEmptyMessage(1)
                        val body = res?.bodyReadAlls()
                        // The status code is compared as a Long. A null response or any code other
                        // than 200 shows the failure text and leaves `mPage` unchanged.
                        if (res == null ||res.statusCode() != 200L) {
                            Log.d("ruis-${TAG}", "req err(${res?.statusCode()}):${body}")
                            handler.post {
                                findViewById<TextView>(R.id.moreText)?.also {
                                    it.text = "加载失败，请重试"
                                }
                            }
                            return
                        }
                        // The body is expected to be a JSON array of `SearchVideoUI`. A null parse
                        // result ends the call without changing the page or the list.
                        val arr = JSON.parseArray(body, SearchVideoUI::class.java)
                        if (arr == null ) {
                            return
                        }
                        // `mPage` is set right away, while the list change is posted to the
                        // handler's thread with the adapter refresh.
                        mPage = pg
                        handler.post {
                            datas.addAll(arr)
                            scvAdapter.notifyDataSetChanged()
                            
                        }
                    }  catch (err: Exception) {
                        // Parse or read errors are only logged. The flag and spinner were already
                        // reset at the top of this block.
                        Log.e("ruis-${TAG}", "req ok err:", err)
                    }
                }

                // Transport failure takes the same reset path as a bad status, but shows a
                // network-specific footer message.
                override fun err(errs: Exception) {
                    isreq = false
                    handler.sendEmptyMessage(1)
                    handler.post {
                        findViewById<TextView>(R.id.moreText)?.also {
                            it.text = "加载失败，网络错误"
                        }
                    }
                    Log.e("ruis-${TAG}", "getUserInfo err:", errs)
                }
            })
    }
    
}
