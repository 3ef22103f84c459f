/*
 * Builds the home screen: a search box, an auto-turning image banner, category shortcut labels, a
 * paged video list, an article-count badge, a dismissible notice bar and an optional ad image.
 * onCreateView inflates rootView, then initView wires the listeners and starts three network
 * calls: loadZxvs fills the list, loadParam fetches banner, notice and ad settings, and
 * loadTicleln fetches the article count. All view fields are lazy lookups on rootView, so they
 * only work once inflation has happened. Network callbacks hand UI changes to handler, which also
 * stops the pull-to-refresh spinner when it gets message 1. The badge state is kept through
 * Prisazo.dataGetParam/dataSetParam under the key "ticleln", which loadTicleln reads and goTicles
 * writes.
 */
package com.raltelin.app.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.activity.SearchActivity
import com.raltelin.app.activity.DownsActivity
import com.raltelin.app.activity.HomeActivity
import com.raltelin.app.activity.LoginActivity
import com.raltelin.app.activity.MineInfoActivity
import com.raltelin.app.activity.TiclesActivity
import com.raltelin.app.bean.UIParam
import com.raltelin.app.bean.YdtVideoUI
import com.raltelin.app.ui.VideosHolder
import com.raltelin.app.ui.widget.RoundCorner
import com.raltelin.app.utils.ruisUtils
import prisazo.Prisazo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import org.apache.commons.lang3.StringUtils

/**
 * Has two constructors: an empty one and one that also keeps a HomeActivity reference.
 */
class HomeFragment : Fragment {
    val TAG = javaClass.simpleName
    /**
     * Set only by the HomeActivity constructor; it stays null when the fragment is built with the
     * empty constructor.
     */
    private var acv: HomeActivity? = null
    /**
     * Shared by all ten dh* shortcut labels. The clicked view's tag becomes the "sel" extra for
     * SearchActivity, so a view with no tag sends an empty string.
     */
    private val dhOnClick = View.OnClickListener { v ->
        var tag = ""
        if (v != null && v.getTag() != null) {
            tag = v.getTag().toString()
        }
        Log.d("ruis-$TAG", "dhOnClick tag:$tag")
        val i = Intent(context, SearchActivity::class.java).apply {
            putExtra("sel", tag)
        }
        startActivity(i)

    }

    /**
     * A Fragment needs a no-argument constructor so the system can recreate it.
     */
    constructor()
    constructor(v: HomeActivity) {
        acv = v
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must be set before initView runs. Each lazy view field reads rootView on first
        // access and caches what it finds, and Kotlin's lazy also caches a null.
        rootView = inflater.inflate(R.layout.home_main_fragmnt, container, false)
        initView()
        return rootView
    }

    private fun initView() {
        searchBtn?.setOnClickListener { searchFun() }
        // Returning true consumes the IME search action. Any other action returns false, so the
        // default editor handling still runs.
        searchEdit?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchFun()
                true
            } else false
        }
        convenientBanner?.setPointViewVisible(true)
        // localImages is the banner's page list. Each Int is an index into imgs, and it reaches
        // LocalImageHolderView.updateUI as pos.
        convenientBanner?.setPages(
            object : CBViewHolderCreator {

                override fun getLayoutId(): Int {
                    return R.layout.item_localimage
                }

                override fun createHolder(v: View): Holder<Int> {
                    return LocalImageHolderView(v)
                }
            }, localImages
        )
        // Pages turn automatically every 3000 ms.
        convenientBanner?.startTurning(3000)
        zxvRecyView?.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        zxvRecyView?.setAdapter(zxvAdapter)

        // Page 1 clears the list before the request is sent, so the first load starts empty.
        loadZxvs(1)
        // Pull-to-refresh reloads the first page and the article count. The spinner stops when a
        // loadZxvs callback sends handler message 1; loadTicleln never stops it.
        refreshLyt?.setOnRefreshListener {
            loadZxvs(1)
            loadTicleln()
        }
        // Load the next page once the "more" label scrolls into view
        scrollView?.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // vh is the bottom edge of the visible area in content coordinates. For example,
                // scrollY 1200 plus height 800 gives 2000; if moreText.top is 1900, the next page
                // is requested. If moreText is missing, its top counts as 0, so every scroll event
                // passes the check. The isreq flag and the page-3 limit in loadZxvs decide whether
                // a request actually goes out.
                val vh = scrollView!!.scrollY + scrollView!!.height
                if (vh >= (moreText?.top ?: 0)) {
                    loadZxvs(mPage + 1)
                }
            }

        })
        downsBtn?.setOnClickListener {
            val ditem = Intent(context, DownsActivity::class.java)
            startActivity(ditem)
        }
        downsText?.setOnClickListener {
            val ditem = Intent(context, DownsActivity::class.java)
            startActivity(ditem)
        }
        ticlesText?.setOnClickListener {
            goTicles()
        }
        dhywText?.setOnClickListener(dhOnClick)
        dhsxText?.setOnClickListener(dhOnClick)
        dhyyText?.setOnClickListener(dhOnClick)
        dhwlText?.setOnClickListener(dhOnClick)
        dhhxText?.setOnClickListener(dhOnClick)
        dhswText?.setOnClickListener(dhOnClick)
        dhdlText?.setOnClickListener(dhOnClick)
        dhlsText?.setOnClickListener(dhOnClick)
        dhddText?.setOnClickListener(dhOnClick)
        dhboxText?.setOnClickListener(dhOnClick)
        // The badge, ad and notice start hidden. loadTicleln, loadParam and showNotice make them
        // visible only when their data calls for it.
        ticlesCorner?.visibility = View.GONE
        advImg?.visibility = View.GONE
        noticeLyt?.visibility = View.GONE
        loadParam()
        loadTicleln()
    }

    /**
     * Filled in onCreateView and read by every lazy view lookup below.
     */
    var rootView: View? = null
    private val searchEdit: EditText? by lazy {
        rootView?.findViewById(R.id.searchEdit)
    }
    private val searchBtn: View? by lazy {
        rootView?.findViewById(R.id.searchBtn)
    }
    private val downsBtn: View? by lazy {
        rootView?.findViewById(R.id.downsBtn)
    }
    internal val convenientBanner: ConvenientBanner<Int>? by lazy {
        rootView?.findViewById(R.id.convenientBanner)
    }
    private val zxvRecyView: RecyclerView? by lazy {
        rootView?.findViewById(R.id.zxvRecyView)
    }
    internal val refreshLyt: SwipeRefreshLayout? by lazy {
        rootView?.findViewById(R.id.refreshLyt)
    }
    private val scrollView: NestedScrollView? by lazy {
        rootView?.findViewById(R.id.scrollView)
    }
    internal val moreText: TextView? by lazy {
        rootView?.findViewById(R.id.moreText)
    }
    private val dhywText: TextView? by lazy {
        rootView?.findViewById(R.id.dhywText)
    }
    private val dhsxText: TextView? by lazy {
        rootView?.findViewById(R.id.dhsxText)
    }
    private val dhyyText: TextView? by lazy {
        rootView?.findViewById(R.id.dhyyText)
    }
    private val dhwlText: TextView? by lazy {
        rootView?.findViewById(R.id.dhwlText)
    }
    private val dhhxText: TextView? by lazy {
        rootView?.findViewById(R.id.dhhxText)
    }
    private val dhswText: TextView? by lazy {
        rootView?.findViewById(R.id.dhswText)
    }
    private val downsText: TextView? by lazy {
        rootView?.findViewById(R.id.downsText)
    }
    private val dhdlText: TextView? by lazy {
        rootView?.findViewById(R.id.dhdlText)
    }
    private val dhlsText: TextView? by lazy {
        rootView?.findViewById(R.id.dhlsText)
    }
    private val dhddText: TextView? by lazy {
        rootView?.findViewById(R.id.dhddText)
    }
    private val dhboxText: TextView? by lazy {
        rootView?.findViewById(R.id.dhboxText)
    }
    private val ticlesText: TextView? by lazy {
        rootView?.findViewById(R.id.ticlesText)
    }
    internal val ticlesCorner: RoundCorner? by lazy {
        rootView?.findViewById(R.id.ticlesCorner)
    }
    internal val advImg: ImageView? by lazy {
        rootView?.findViewById(R.id.advImg)
    }

    private val noticeTxt: TextView? by lazy {
        rootView?.findViewById(R.id.noticeTxt)
    }
    private val noticeLyt: View? by lazy {
        rootView?.findViewById(R.id.noticeLyt)
    }
    private val noticeClsBtn: View? by lazy {
        rootView?.findViewById(R.id.noticeClsBtn)
    }
    /**
     * The latest article count from loadTicleln. goTicles saves it when the user opens the
     * articles screen.
     */
    var mLn = 0
    /**
     * A query that is empty or only whitespace shows a toast and stays on this screen. Otherwise
     * the text goes to SearchActivity as the "q" extra.
     */
    private fun searchFun() {
        val q = searchEdit?.text?.toString() ?: ""
        if (StringUtils.isBlank(q)) {
            RuisApplication.instance.getTopActivity()?.showToast("请输入内容")
            return
        }
        val i = Intent(context, SearchActivity::class.java).apply {
            putExtra("q", q)
        }
        startActivity(i)
    }

    /**
     * Banner image URLs, indexed by banner position. loadParam replaces them when the server sends
     * a banner list.
     */
    private val imgs: ArrayList<String> = arrayListOf(
        "http://m.sample-edu.example/image/index/xiaoxue.jpg",
        "http://m.sample-edu.example/image/index/chuzhong.jpg",
        "http://m.sample-edu.example/image/index/gaozhong.jpg",
        "http://m.sample-edu.example/image/index/ketangshilu.jpg"
    )
    /**
     * Indexes 0..3 match the four default URLs. The banner holds this same list object, so
     * loadParam clears and refills it in place and then notifies the banner.
     */
    private val localImages = arrayListOf(0, 1, 2, 3)

    /**
     * Backing list for zxvAdapter. Callbacks append to it through handler.post, and loadZxvs
     * clears it when a first page is requested.
     */
    private val datas: LinkedList<YdtVideoUI> = LinkedList<YdtVideoUI>()

    /**
     * Set just before a list request and cleared at the start of both callbacks, so at most one
     * list request is in flight at a time.
     */
    internal var isreq = false
    /**
     * Holds the page number the server returned in resp.page, not the one requested; the scroll
     * listener asks for mPage + 1.
     */
    private var mPage: Int = 0
    private val zxvAdapter = object : RecyclerView.Adapter<VideosHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosHolder {
            val v =
                LayoutInflater.from(context).inflate(R.layout.home_zxv_item, parent, false)
            return VideosHolder(v)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: VideosHolder, position: Int) {
            // pos is set before update, so the holder knows its position while binding.
            holder.pos = position
            holder.update(datas[position])
        }

    }
    /**
     * Formats to day precision, so two timestamps on the same day give equal strings for the
     * badge's date check.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment. Work
     * posted from network callbacks runs on that thread.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            if (message.what == 1) {
                refreshLyt?.setRefreshing(false)
            }
            return false
        }

    })

    /**
     * Requests one page of videos, with pages above 3 refused. For example, when mPage is 3,
     * scrolling asks for page 4 and only the "no more" text is shown. The request body is {"page":
     * pg}.
     */
    private fun loadZxvs(pg: Int) {
        if (pg > 3) {
            moreText?.text = "没有更多了"
            return
        }
        // This check comes after the page limit, so the end-of-list text is still set while a
        // request is running.
        if (isreq) return
        isreq = true
        // A page of 1 or less restarts the list; higher pages append to what is already shown.
        if (pg <= 1) {
            datas.clear()
            zxvAdapter.notifyDataSetChanged()
        }
        moreText?.text = "正在加载..."
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/list")
            .doJsonsAsyn(
                (JSON.toJSONBytes(mapOf("page" to pg))),
                object : prisazo.HttpCallback {
                    override fun ok(res: prisazo.Response?) {
                        try {
                            isreq = false
                            // The spinner is stopped before the status check, so it stops whether
                            // the request succeeds or fails.
                            handler.sendEmptyMessage(1)
                            val json = res?.bodyReadAlls()
                            if (res == null || res.statusCode() != 200L) {
                                handler.post {
                                    moreText?.text = "加载失败，请重试"
                                }
                                Log.d("ruis-$TAG", "req err(${res?.statusCode()}):${json}")
                                return
                            }
                            // The body is parsed into YdtVideoUI.Page. A null result or null data
                            // ends the callback quietly, with the loading text left as it is.
                            val resp = JSON.parseObject(json, YdtVideoUI.Page::class.java)
                            if (resp == null) return
                            // mPage is assigned here on the callback thread, not through handler.
                            mPage = resp.page
                            val data = resp.data
                            if (data == null) return
                            // Appending and notifying happen together on the handler thread, so
                            // the adapter never sees a size it was not told about.
                            handler.post {
                                datas.addAll(data)
                                zxvAdapter.notifyDataSetChanged()
                            }
                        } catch (e: Exception) {
                            // A body that fails to parse, or any other exception, shows the retry
                            // text.
                            handler.post {
                                moreText?.text = "加载失败，请重试"
                            }
                            Log.e("ruis-$TAG", "err:", e)
                        }
                    }

                    // Called on transport failure. It clears isreq and stops the spinner just as
                    // ok does, so the next scroll or refresh can retry.
                    override fun err(errs: Exception?) {
                        isreq = false
                        handler.sendEmptyMessage(1)
                        handler.post {
                            moreText?.text = "加载失败，网络错误"
                        }
                        Log.e("ruis-$TAG", "getUserInfo err:", errs)
                    }
                })
    }

    /**
     * Sends the app version and stores the returned UIParam in RuisApplication.instance.uiParam,
     * where LocalImageHolderView reads bnrclick. A non-200 status, a null parse or any exception
     * leaves the defaults in place and shows nothing.
     */
    private fun loadParam() {
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/param")
            .doJsonsAsyn(
                (JSON.toJSONBytes(mapOf("ver" to ruisUtils.appVersion))),
                object : prisazo.HttpCallback {
                    override fun ok(res: prisazo.Response?) {
                        try {
                            val json = res?.bodyReadAlls()
                            Log.d("ruis-$TAG", "loadParam req(${res?.statusCode()}):${json}")
                            if (res == null || res.statusCode() != 200L) {
                                return
                            }
                            val resp = JSON.parseObject(json, UIParam::class.java)
                            if (resp == null) {
                                return
                            }
                            RuisApplication.instance.uiParam = resp
                            // showNotice touches views, so it runs through handler.
                            handler.post {
                                showNotice(resp)
                            }
                            // Banner images come as one URL per line
                            if (StringUtils.isNotBlank(resp.banner)) {
                                handler.post {
                                    imgs.clear()
                                    localImages.clear()
                                    var i = 0
                                    // For example, a banner of "a\nb" leaves imgs = [a, b] and
                                    // localImages = [0, 1], which keeps the two lists the same
                                    // length.
                                    for (bn in resp.banner!!.split("\n")) {
                                        imgs.add(bn)
                                        localImages.add(i)
                                        i++
                                    }
                                    convenientBanner?.notifyDataSetChanged()
                                }
                            }
                            // The ad shows only when adv is true and advurl is not blank. Tapping
                            // it hides the image and passes advurl to ruisUtils.advShare.
                            if (resp.adv == true) {
                                if (StringUtils.isNotBlank(resp?.advurl)) {
                                    handler.post {
                                        try {
                                            advImg?.visibility = View.VISIBLE
                                            Glide.with(this@HomeFragment)
                                                .load("http://static.sample-edu.example/adv/2.gif")
                                                .into(advImg ?: throw Exception())
                                            advImg?.setOnClickListener {
                                                advImg?.visibility = View.GONE
                                                ruisUtils.advShare(context, resp?.advurl)
                                            }
                                        } catch (e: Exception) {
                                            advImg?.visibility = View.GONE
                                            Log.e("ruis-$TAG", "adv img err:", e)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                    override fun err(errs: Exception?) {
                        Log.e("ruis-$TAG", "loadParam err:", errs)
                    }
                }
            )
    }

    /**
     * The saved count is updated only while the badge is visible. The articles screen opens either
     * way.
     */
    private fun goTicles() {
        // Remember today's article count so the badge only shows new ones
        if (ticlesCorner != null && ticlesCorner!!.visibility == View.VISIBLE) {
            val dates = fmt.format(Date())
            val mp = Prisazo.dataGetParam("ticleln")
            var dvs = if (mp != null && mp.value != null) String(mp.value) else null
            // The stored value is a JSON object holding the keys "dates" and "ln". Missing or
            // unparsable storage starts from an empty map.
            var ln = JSON.parseObject(dvs, HashMap::class.java) as HashMap<String, Any>?
            if (ln == null) ln = HashMap<String, Any>()
            ln["dates"] = dates
            ln["ln"] = mLn
            // Stores today's date and the current count, so the next loadTicleln on the same day
            // only counts articles added after this.
            Prisazo.dataSetParam("ticleln", JSON.toJSONBytes(ln), "map", "文章数量")
            ticlesCorner?.visibility = View.GONE
        }
        val i = Intent(context, TiclesActivity::class.java)
        startActivity(i)
    }

    /**
     * The response body is a bare integer count. A body that is not a number makes toInt throw,
     * which is caught and logged with the badge unchanged.
     */
    private fun loadTicleln() {
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/pub/ticleln")
            .doJsonsAsyn(
                (JSON.toJSONBytes(mapOf("ver" to ruisUtils.appVersion))),
                object : prisazo.HttpCallback {
                    override fun ok(res: prisazo.Response?) {
                        try {
                            val json = res?.bodyReadAlls()
                            Log.d("ruis-$TAG", "loadTicleln req(${res?.statusCode()}):${json}")
                            if (res == null || res.statusCode() != 200L) {
                                return
                            }
                            val dates = fmt.format(Date())
                            mLn = if (json != null) json.toInt() else 0
                            val mp = Prisazo.dataGetParam("ticleln")
                            var dvs = if (mp != null && mp.value != null) String(mp.value) else null
                            var ln = JSON.parseObject(dvs, HashMap::class.java) as HashMap<String, Any>?
                            if (ln == null) ln = HashMap<String, Any>()
                            // Worked case: the stored value is {dates: today, ln: 5}. If the
                            // server returns 8, the badge shows 3; if it returns 5 or less,
                            // nothing changes. If the stored date is from another day, the badge
                            // shows 8.
                            val keptLn = ln["ln"] as Int? ?: 0
                            // A new day shows the full count, otherwise only the articles added since last view
                            if (ln["dates"] != dates) {
                                if (mLn > 0) {
                                    handler.post {
                                        ticlesCorner?.setText(mLn.toString())
                                        ticlesCorner?.visibility = View.VISIBLE
                                    }
                                }
                            } else if (mLn > keptLn) {
                                handler.post {
                                    ticlesCorner?.setText((mLn - keptLn).toString())
                                    ticlesCorner?.visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("ruis-$TAG", "err:", e)
                        }
                    }

                    override fun err(errs: Exception?) {
                        Log.e("ruis-$TAG", "loadParam err:", errs)
                    }
                }
            )
    }

     /**
      * Called through handler.post from loadParam. It shows resp.notice unless it is blank or
      * matches the text stored when the user last closed the notice.
      */
     fun showNotice(resp: UIParam) {
        try{
            // Skip a notice the user has already closed
            val noticecs = Prisazo.dataGetParam("noticecs")
            if(noticecs != null){
                // Matching on the full text means a changed notice shows again even after an older
                // one was closed.
                if(resp.notice == String(noticecs.value)){
                    return
                }
            }
            if(StringUtils.isBlank(resp.notice)){
                return
            }
            noticeTxt?.text = resp.notice
            noticeLyt?.visibility = View.VISIBLE
            noticeClsBtn?.setOnClickListener {
                noticeLyt?.visibility = View.GONE
                // The closed notice's text is stored under "noticecs", which is what the check
                // above compares against.
                Prisazo.dataSetParam("noticecs", resp.notice!!.toByteArray(),"string","关闭的公告信息")
            }
            if(StringUtils.isNotBlank(resp.ggclick)){
                // Of the ggclick values, only "MineInfoEdit" does anything: it opens login when no
                // user is stored, and the profile screen otherwise.
                noticeLyt?.setOnClickListener {
                    val user = RuisApplication.instance.userInfo
                    if(resp.ggclick == "MineInfoEdit"){
                        if (user == null) {
                            startActivity(Intent(context, LoginActivity::class.java))
                        }else{
                            startActivity(Intent(context, MineInfoActivity::class.java))
                        }
                    }
                }
            }
        }catch (e: Exception){
        }
    }

    /**
     * Inner class, so it can read imgs and start activities from the fragment. pos comes from the
     * banner's localImages entry.
     */
    inner class LocalImageHolderView(itemView: View) : Holder<Int>(itemView) {
        private var ivPost: ImageView? = null

        override fun initView(itemView: View?) {
            ivPost = itemView?.findViewById(R.id.ivPost)
        }

        override fun updateUI(pos: Int) {
            try {
                ivPost?.setOnClickListener {
                    val user = RuisApplication.instance.userInfo
                    // bnrclick holds one action per banner position, separated by "|". Without
                    // uiParam, every position falls back to an empty action.
                    var bnrs = RuisApplication.instance.uiParam?.bnrclick?.split("|")
                    if(bnrs == null){
                        bnrs = listOf("")
                    }
                    var bnr = ""
                    // Positions past the list act as an empty action. For example, bnrclick
                    // "MineInfoEdit|" sends pos 0 to the profile editor, while pos 1 and pos 3
                    // both open SearchActivity.
                    if (pos < bnrs!!.size) bnr = bnrs[pos]
                    if(bnr == "MineInfoEdit"){
                        if (user == null) {
                            startActivity(Intent(context, LoginActivity::class.java))
                        }else{
                            startActivity(Intent(context, MineInfoActivity::class.java))
                        }
                    }else {
                        startActivity(Intent(context, SearchActivity::class.java))
                    }
                }
                if (ivPost != null) {
                    // The image URL comes from imgs[pos]. An index outside imgs throws, and the
                    // catch below swallows it.
                    Glide.with(this@HomeFragment).load(imgs[pos])
                        .placeholder(R.mipmap.loadimg)
                        .into(ivPost!!)
                }
            } catch (e: Exception) {
            }
        }
    }
}
