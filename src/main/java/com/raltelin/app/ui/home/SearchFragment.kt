/*
 * Implements a paged video search screen: the text in searchEdit is sent as a JSON body with
 * "page" and "q" to the search endpoint, and the parsed SearchVideoUI list is appended to datas,
 * which scvAdapter shows in a RecyclerView inside a NestedScrollView. A search button, the
 * keyboard search action, pull-to-refresh and the initial setup each restart at page 1. Scrolling
 * near moreText requests page mPage+1. The shared flag isreq lets only one request run at a time.
 * The network callbacks change the UI only through handler, which runs on the looper of the thread
 * that built the fragment.
 */
package com.raltelin.app.ui.home

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.activity.HomeActivity
import com.raltelin.app.bean.SearchVideoUI
import com.raltelin.app.ui.SearchvHolder
import com.raltelin.app.utils.ruisUtils
import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response
import org.apache.commons.lang3.StringUtils
import java.util.LinkedList

class SearchFragment() : Fragment() {
    /**
     * Must be set before any lazy view below is first read, because each lazy caches its first
     * result, even null.
     */
    var rootView:View?=null

    internal val TAG=this.javaClass.simpleName

    private val searchEdit:EditText? by lazy {
        rootView?.findViewById(R.id.home_search_edit)
    }
    private val searchBtn: View? by lazy {
        rootView?.findViewById(R.id.home_search_btn)
    }
    private val scvRecyView: RecyclerView? by lazy {
        rootView?.findViewById(R.id.search_videos_res)
    }
    val refreshLyt: SwipeRefreshLayout? by lazy {
        rootView?.findViewById(R.id.home_recommend_srf)
    }
    val moreText: TextView? by lazy {
        rootView?.findViewById(R.id.load_more_info)
    }
    private val scrollView: NestedScrollView? by lazy {
        rootView?.findViewById(R.id.scrollView)
    }
    private val topBtn:View? by lazy {
        rootView?.findViewById(R.id.top_btn)
    }
    private val imm by lazy {
        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    }

    constructor(v: HomeActivity) : this(){
        acv=v
    }

    private var acv:HomeActivity?=null

    /**
     * Cleared by loadData for page 1; extended only inside handler.post once a page arrives.
     */
    val datas=LinkedList<SearchVideoUI>()

    val scvAdapter=object : RecyclerView.Adapter<SearchvHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchvHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.searchv_item, parent, false)
            return SearchvHolder(view)
        }

        override fun getItemCount(): Int = datas.size

        override fun onBindViewHolder(holder: SearchvHolder, position: Int) {
            holder.pos = position
            val o = datas.get(position)
            holder.update(o)
        }
    }

    // message 1 stops the pull-to-refresh indicator
    val handler=Handler(object : Handler.Callback{
        override fun handleMessage(msg: Message): Boolean {
            when(msg.what){
                1->refreshLyt?.isRefreshing=false
            }
            // Returning false lets Handler also run its own handleMessage after this callback.
            return false
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        rootView=inflater.inflate(R.layout.home_search_fragmnt,container,false)
        initView()
        return rootView
    }

    private fun initView() {
        searchBtn?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                searchFun()
            }
        })
        searchEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(tv: TextView?, actionId: Int, evt: KeyEvent?): Boolean {
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    searchFun()
                    return true
                }
                return false
            }
        })
        scvRecyView?.layoutManager= LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        scvRecyView?.adapter=scvAdapter
        // The first load runs with whatever text searchEdit holds, usually empty.
        loadData(1)
        refreshLyt?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                loadData(1)
            }
        })
        scrollView?.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(p0: NestedScrollView?, p1: Int, p2: Int, p3: Int, p4: Int) {
                // scrollY plus the view height is the bottom edge of the visible content. For
                // example, 600 + 1200 = 1800 ≥ moreText.top of 1750 triggers the next page. If
                // moreText is missing, top counts as 0, so every scroll event requests a page.
                // Extra events during a request are dropped by isreq.
                val mtop=scrollView?.scrollY!!
                val mbtm=scrollView?.height!!
                // load the next page once the "more" label comes into view
                if((mtop+mbtm)>=(moreText?.top?:0)){
                    loadData(mPage+1)
                }
                // The back-to-top button shows only after scrolling at least 200 px.
                if (scrollView?.scrollY!!<200){
                    topBtn?.visibility=View.GONE
                }
                else
                    topBtn?.visibility=View.VISIBLE
            }
        })
        topBtn?.visibility=View.GONE
        topBtn?.setOnClickListener { scrollView?.fullScroll(View.FOCUS_UP) }
    }

    private fun searchFun() {
        val searchTxt=searchEdit?.text?.toString()?:""
        if(StringUtils.isBlank(searchTxt)){
            RuisApplication.instance.topActivity?.showToast("请输入内容")
            return
        }
        // If a request is still in flight, loadData returns before clearing, so this search is not
        // sent.
        loadData(1)
        val decorView=RuisApplication.instance.topActivity?.window?.peekDecorView()
        if(decorView!=null){
            imm?.hideSoftInputFromWindow(decorView.windowToken,0)
        }
    }

    private var mPage=0
    private var isreq=false

    /**
     * The page cap is checked before isreq, so page 21+ only updates moreText. isreq is set before
     * the list is cleared. mPage advances only after a parsed success, so a failed page is asked
     * for again on the next scroll.
     */
    private fun loadData(pg:Int) {
        // at most 20 pages are loaded
        if(pg>20) {
            moreText?.text="没有更多了"
            return
        }
        if(isreq) return
        isreq=true
        if(pg<=1) { datas.clear(); scvAdapter.notifyDataSetChanged() }
        moreText?.text="正在加载..."
        // The query is read when each page is requested, so edited text affects later pages even
        // without a new search.
        val searchTxt=searchEdit?.text?.toString()?:""
        Log.d("ruis-$TAG","search req page:$pg")
        Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/pub/search")
            .doJsonsAsyn(JSON.toJSONBytes(mapOf("page" to pg, "q" to searchTxt)),
                object : HttpCallback {
                    override fun ok(res: Response?) {
                        try {
                            isreq=false
                            // The refresh indicator is stopped before the status check, so it ends
                            // on both success and failure.
                            handler.sendEmptyMessage(1)
                            val resStr=res?.bodyReadAlls()
                            // statusCode() is compared as a Long.
                            if(res==null||res.statusCode()!=200L){
                                Log.d("ruis-$TAG","req err(${res?.statusCode()}):$resStr")
                                handler.post {
                                    moreText?.text="加载失败，请重试"
                                }
                                return
                            }
                            val uis=JSON.parseArray(resStr,SearchVideoUI::class.java)
                            // A null parse returns without touching mPage or moreText, leaving the
                            // loading text shown.
                            if (uis==null) return
                            mPage=pg
                            // Appending inside post keeps datas and the adapter notification on
                            // the handler's thread.
                            handler.post {
                                datas.addAll(uis)
                                scvAdapter.notifyDataSetChanged()
                            }
                        }catch (e:Exception){
                            Log.e("ruis-$TAG","req ok err:",e)
                        }
                    }

                    override fun err(errs: Exception?) {
                        // Network failure releases the request flag and stops the indicator just
                        // like the ok path, so the user can retry by scrolling or refreshing.
                        isreq=false
                        handler.sendEmptyMessage(1)
                        handler.post {
                            moreText?.text="加载失败，网络错误"
                        }
                        Log.e("ruis-$TAG","getUserInfo err:",errs)
                    }
                })
    }
}
