/*
 * Shows a searchable list of article entries, loaded page by page from a remote API, and opens a
 * detail screen when an entry is tapped. onCreate wires up the search box, pull-to-refresh,
 * loading more at the bottom of the scroll and a back-to-top button, and each of these ends in
 * loadData. loadData posts the page number and query as JSON and, on success, adds the returned
 * items to datas, which backs the RecyclerView adapter. The isreq flag keeps a single request in
 * flight, and mPage holds the last page the server reported, so reaching the bottom asks for the
 * page after it. Network callbacks hand their UI changes to the Handler, which also stops the
 * refresh spinner on message 1.
 */
package com.raltelin.app.activity

import android.content.Context
import android.content.Intent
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
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.WxmpTicleUI
import com.raltelin.app.utils.ruisUtils
import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response
import org.apache.commons.lang3.StringUtils
import java.util.LinkedList

class TiclesActivity : RuisActivity() {
    val TAG = javaClass.simpleName
    private val imm: InputMethodManager? by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    }

    /**
     * Backing list for scvAdapter. It is cleared when page 1 is requested and grows with each
     * successful response.
     */
    val datas = LinkedList<WxmpTicleUI>()
    /**
     * True while a request is in flight. Both callbacks reset it first, so a failed response does
     * not block later loads.
     */
    var isreq = false
    /**
     * Starts at 0, so reaching the bottom before any response asks for page 1, and a page-1 load
     * clears the list.
     */
    var mPage = 0

    private val scvAdapter = object : RecyclerView.Adapter<TcHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TcHolder {
            val v = LayoutInflater.from(this@TiclesActivity).inflate(R.layout.wxticle_item, parent, false)
            return TcHolder(v)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: TcHolder, position: Int) {
            try {
                val item = datas.get(position)
                if (item.cover?.startsWith("//") ?: false) {
                    item.cover = "http:" + item.cover
                }

                holder.titText.text = item.title
                holder.infoText.text = "浏览：" + item.views
                // Tapping a row opens TicleActivity and passes the item's aid as the "aid" extra.
                holder.itemLyt.setOnClickListener {
                    val intent = Intent(this@TiclesActivity, TicleActivity::class.java)
                    intent.putExtra("aid", item.aid)
                    startActivity(intent)
                }

                Glide.with(this@TiclesActivity).load(item.cover)
                        .placeholder(R.mipmap.loadimg).into(holder.imgView)

            } catch (e: Exception) {
                // Any failure while binding is only logged, and the row keeps whatever it showed
                // before.
                Log.e("ruis-" + TAG, "bind err:", e)
            }
        }
    }


    /**
     * Message 1 stops the pull-to-refresh spinner. Returning false lets the Handler go on to its
     * own handleMessage, which does nothing in a plain Handler.
     */
    private val handler = Handler(Handler.Callback { msg ->
        if (msg.what == 1) { //停止刷新
            findViewById<SwipeRefreshLayout>(R.id.refreshLyt)?.let {
                it.isRefreshing = false
            }
        }

        return@Callback false
    })


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticles)


        findViewById<ImageView>(R.id.backBtn).apply {
            setOnClickListener {
                this@TiclesActivity.onBackPressed()
            }
        }

        findViewById<ImageView>(R.id.searchBtn).apply {
            setOnClickListener {
                searchFun()
            }
        }
        findViewById<EditText>(R.id.searchEdit).apply {
            // The keyboard's search action runs the same search as the button. Returning true
            // consumes the event, and other actions are left to the default handling.
            setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
                // 做自己的处理( 点击回车键, 要做的动作)
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    this@TiclesActivity.searchFun()
                    return@OnEditorActionListener true
                } else {
                    return@OnEditorActionListener false
                }
            })
        }

        findViewById<RecyclerView>(R.id.scvRecyView)?.let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        findViewById<RecyclerView>(R.id.scvRecyView)?.let {
            it.adapter = scvAdapter
        }

        //加载一页
        loadData(1)


        // A pull-to-refresh reloads from page 1 with whatever text is in the search box at that
        // moment.
        findViewById<SwipeRefreshLayout>(R.id.refreshLyt)?.let {
            it.setOnRefreshListener {
                loadData(1)
            }
        }


        findViewById<NestedScrollView>(R.id.scrollView)?.let {
            it.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                //判断滚动条是否到底
                var scrollViewMeasuredHeight = findViewById<NestedScrollView>(R.id.scrollView)!!.getScrollY() + findViewById<NestedScrollView>(R.id.scrollView)!!.getHeight()
                // Bottom check: scrollY 1500 plus height 800 gives 2300, which is at least a
                // moreText top of 2250, so the next page is requested. If moreText is missing, its
                // top counts as 0 and every scroll qualifies. The check repeats on each scroll
                // event, and isreq drops the extra calls.
                if (scrollViewMeasuredHeight >= (findViewById<TextView>(R.id.moreText)?.top ?: 0)) {
                    //加载下一页
                    loadData(mPage + 1)
                }


                val scrollY = findViewById<NestedScrollView>(R.id.scrollView)!!.getScrollY();
                // The back-to-top button appears only after the view has scrolled 200 px or more.
                if (scrollY < 200) {
                    findViewById<ImageView>(R.id.topBtn)?.let {
                        it.visibility = View.GONE
                    }
                } else {
                    findViewById<ImageView>(R.id.topBtn)?.let {
                        it.visibility = View.VISIBLE
                    }
                }

            }
        }

        // The button starts hidden until the first scroll past 200 px.
        findViewById<ImageView>(R.id.topBtn)?.let {
            it.visibility = View.GONE
        }
        findViewById<ImageView>(R.id.topBtn)?.let {
            it.setOnClickListener {
                findViewById<NestedScrollView>(R.id.scrollView)?.let {
                    it.fullScroll(View.FOCUS_UP);
                }
            }
        }


    }

    private fun searchFun() {
        val q = findViewById<EditText>(R.id.searchEdit)
                ?.getText()?.toString() ?: ""
        // A blank query only shows a toast and sends no request.
        if (StringUtils.isBlank(q)) {
            showToast("请输入内容")
            return
        }
        // A search always starts again from page 1. loadData reads the query from the edit box
        // itself.
        loadData(1)

        //隐藏键盘
        val v = window?.peekDecorView()
        if (v != null) {
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Requests for pages above 20 are refused with a "no more" footer, and this check comes before
     * the in-flight guard. A request for page 1 or lower clears the list first, so the old results
     * vanish while the new ones load.
     */
    private fun loadData(pg: Int) {
        if (pg > 20) { //最多20页
            findViewById<TextView?>(R.id.moreText)?.text = "没有更多了"
            return
        }
        // A second call while a request is pending is dropped, not queued.
        if (isreq) {
            return
        }
        isreq = true

        if (pg <= 1) {
            datas.clear()
            scvAdapter.notifyDataSetChanged()
        }

        findViewById<TextView?>(R.id.moreText)?.text = "正在加载..."

        val q = findViewById<EditText>(R.id.searchEdit)
                ?.getText()?.toString() ?: ""
        Log.d("ruis-" + TAG, "search req page:" + pg)
        // The body is JSON of the form {"page": pg, "q": q}, sent to ApiHost plus the ticles path.
        // The callbacks below handle both outcomes.
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/ticles")
                .doJsonsAsyn(JSON.toJSONBytes(mapOf("page" to pg,
                        "q" to q)), object : HttpCallback {
                    // On a network failure the flag is reset, the spinner stops and the footer
                    // shows a network error. datas keeps its earlier contents.
                    override fun err(errs: Exception?) {
                        //失败
                        isreq = false
                        handler.sendEmptyMessage(1)
                        handler.post { //显示加载失败，网络错误
                            findViewById<TextView?>(R.id.moreText)?.text = "加载失败，网络错误"
                        }
                        Log.e("ruis-" + TAG, "getUserInfo err:", errs);
                    }

                    override fun ok(res: Response?) {
                        try {
                            isreq = false
                            handler.sendEmptyMessage(1)

                            var body = if (res != null) res.bodyReadAlls() else null
                            // A null response or any status other than 200 shows the retry message
                            // and leaves the list as it was.
                            if (res == null || res.statusCode() != 200L) {
                                Log.d("ruis-" + TAG, "req err(" + res?.statusCode() + "):" + body)
                                handler.post { //显示加载失败，请重试
                                    findViewById<TextView?>(R.id.moreText)?.text = "加载失败，请重试"
                                }
                                return
                            }

                            // If the body parses to null, the method returns without a message, so
                            // the footer keeps its loading text.
                            val retPage = JSON.parseObject(body, WxmpTicleUI.Page::class.java)
                                    ?: return

                            // mPage comes from the server's reply, not from pg, so the server
                            // decides which page comes next.
                            mPage = retPage.page
                            // A missing data field throws here, and the catch below turns that
                            // into the retry message.
                            val data = retPage.data!!
                            // The list and the adapter change through the handler, on the
                            // handler's thread.
                            handler.post {
                                datas.addAll(data)
                                scvAdapter.notifyDataSetChanged()
                            }
                        } catch (e: Exception) {
                            Log.e("ruis-" + TAG, "req ok err:", e);
                            handler.post {
                                findViewById<TextView?>(R.id.moreText)?.text = "加载失败，请重试"
                            }
                        }
                    }
                })
    }


    /**
     * Each child view is looked up on first access and then cached for the life of this row view.
     */
    class TcHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val itemLyt: View by lazy {
            v.findViewById<View>(R.id.item_layout)
        }
        val imgView: ImageView by lazy {
            v.findViewById<ImageView>(R.id.imgView)
        }
        val titText: TextView by lazy {
            v.findViewById<TextView>(R.id.titText)
        }
        val infoText: TextView by lazy {
            v.findViewById<TextView>(R.id.infoText)
        }
    }
}
