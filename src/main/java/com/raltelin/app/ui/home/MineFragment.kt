/*
 * Shows the signed-in user's profile header and a paged list of the user's liked videos, which are
 * fetched as JSON over HTTP. onCreateView registers the fragment with EventBus and wires up the
 * views. Each LoginEvent rebuilds the header from RuisApplication.instance.userInfo and reloads
 * page 1. Scrolling until moreText comes into view asks loadZanvs for the next page, and the isreq
 * flag keeps requests from overlapping. Network callbacks clear isreq, then pass view updates to
 * the fragment's handler, which also stops the refresh spinner; datas is the list that vsAdapter
 * reads.
 */
package com.raltelin.app.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.activity.HomeActivity
import com.raltelin.app.activity.LoginActivity
import com.raltelin.app.activity.MineInfoActivity
import com.raltelin.app.activity.PlayActivity
import com.raltelin.app.activity.RechargeActivity
import com.raltelin.app.bean.UIZanVideos
import com.raltelin.app.event.LoginEvent
import com.raltelin.app.utils.ruisUtils

import de.hdodenhof.circleimageview.CircleImageView

import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import java.util.LinkedList

import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment() : Fragment() {

    private val TAG = javaClass.simpleName

    private var acv: HomeActivity? = null
    /**
     * isreq is true while a page request is in flight, and loadZanvs returns early while it is
     * set.
     */
    private var isreq = false
    /**
     * mPage is the page number the server last reported, and the next scroll-triggered load asks
     * for mPage+1.
     */
    private var mPage = 0
    /**
     * When the system recreates the fragment it uses the no-argument constructor, so acv stays
     * null in that case.
     */
    constructor(v: HomeActivity):this(){
        this.acv = v
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registering here and unregistering in onDestroyView ties event delivery to the lifetime
        // of the view.
        EventBus.getDefault().register(this)
        rootView = inflater.inflate(R.layout.home_mine_fragmnt, container, false)
        initView()
        return rootView
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Each lazy lookup resolves once from rootView and keeps that result, including null, for the
     * life of the fragment instance.
     */
    private val refreshLyt by lazy { rootView?.findViewById<SwipeRefreshLayout>(R.id.refreshLyt) }
    private val profileImg by lazy { rootView?.findViewById<CircleImageView>(R.id.profileImg) }
    private val loginBtn by lazy { rootView?.findViewById<View>(R.id.loginBtn) }
    private val rechBtn by lazy { rootView?.findViewById<View>(R.id.rechBtn) }
    private val nickText by lazy { rootView?.findViewById<TextView>(R.id.nickText) }
    private val zansText by lazy { rootView?.findViewById<TextView>(R.id.zansText) }
    private val gzsText by lazy { rootView?.findViewById<TextView>(R.id.gzsText) }
    private val fensText by lazy { rootView?.findViewById<TextView>(R.id.fensText) }
    private val bjzlBtn by lazy { rootView?.findViewById<Button>(R.id.bjzlBtn) }
    private val vsRecyView by lazy { rootView?.findViewById<RecyclerView>(R.id.vsRecyView) }
    val moreText by lazy { rootView?.findViewById<TextView>(R.id.moreText) }
    private val scrollView by lazy { rootView?.findViewById<NestedScrollView>(R.id.scrollView) }


    /**
     * Message 1 stops the pull-to-refresh spinner; returning false lets the message continue to
     * normal handling.
     */
    private val handler: Handler = Handler{
        if(it.what==1){
            refreshLyt?.isRefreshing = false
        }
        false
    }
    val datas = LinkedList<UIZanVideos>()
    var rootView: View? = null
    private fun initView() {
        loginBtn?.setOnClickListener {
            startActivity(Intent(context, LoginActivity::class.java))
        }
        bjzlBtn?.visibility = View.GONE
        // The header starts at zero points with the counts hidden until a LoginEvent fills it in.
        zansText?.text = "积分：0"
        gzsText?.visibility = View.GONE
        fensText?.visibility = View.GONE
        ruisUtils.getUserInfo()
        // Pulling to refresh only requests user info again; the list itself reloads in
        // onLoginEvent.
        refreshLyt?.setOnRefreshListener {
            ruisUtils.getUserInfo()
        }
        bjzlBtn?.setOnClickListener {
            startActivity(Intent(context, MineInfoActivity::class.java))
        }
        rechBtn?.setOnClickListener {
            // Recharge needs a logged-in user, so without userInfo the login screen opens instead.
            if(RuisApplication.instance.userInfo==null){
                startActivity(Intent(context, LoginActivity::class.java))
            }else {
                startActivity(Intent(context, RechargeActivity::class.java))
            }
        }
        vsRecyView?.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        vsRecyView?.adapter = vsAdapter
        //判断是否到最后了
        scrollView?.setOnScrollChangeListener { p0, p1, p2, p3, p4 ->
            val sy = scrollView?.scrollY?:throw NullPointerException()
            val sh = scrollView?.height?:throw NullPointerException()
            // For example, scrollY 1200 plus height 800 is 2000, which is at least a moreText top
            // of 1950, so page mPage+1 is requested; if moreText is absent its top counts as 0.
            if(sy + sh >= (moreText?.top?:0)){
                loadZanvs(mPage+1)
            }
        }
    }

    /**
     * Any exception while filling the header is swallowed, and the list still reloads from page 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(e: LoginEvent) {
        try {
            val u = RuisApplication.instance.userInfo
            if (u == null) {
                loginBtn?.visibility = View.VISIBLE
                bjzlBtn?.visibility = View.GONE
                nickText?.text = "请登录"
            } else {
                loginBtn?.visibility = View.GONE
                bjzlBtn?.visibility = View.VISIBLE
                nickText?.text = u.nick
                zansText?.text = "积分：${u.jifen}"
                zansText?.setTextColor(resources.getColor(R.color.jifen))
                if (StringUtils.isNotBlank(u.avat))
                    Glide.with(this).load(u.avat).placeholder(R.mipmap.usern)
                        .into(profileImg as ImageView)
            }
        } catch (e: Exception) {
        }
        loadZanvs(1)
    }


    class VsHolder(val v: View): RecyclerView.ViewHolder(v) {
        val itemLyt by lazy { v.findViewById<View>(R.id.itemLyt) }
        val imgView by lazy{ v.findViewById<ImageView>(R.id.imgView)}
        val titText by lazy{ v.findViewById<TextView>(R.id.titText)}
        val infoText by lazy{ v.findViewById<TextView>(R.id.infoText)}

        /**
         * pos holds the adapter position this holder was last bound to.
         */
        var pos:Int = 0
    }
    private val vsAdapter = object : RecyclerView.Adapter<VsHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VsHolder {
            return VsHolder(LayoutInflater.from(context).inflate(R.layout.home_zxv_item
                , parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: VsHolder, position: Int) {
            try {
                holder.pos = position
                var vo:UIZanVideos = datas[position]
                if(vo.imgs?.startsWith("//") == true){
                    vo.imgs = "http:" + vo.imgs
                }

                holder.titText.text = vo.title
                holder.infoText.text = "播放："+ vo.plays
                holder.itemLyt.setOnClickListener {
                    context?.apply {
                        val it = Intent(context,PlayActivity::class.java)
                        it.putExtra("fs",vo.fs)
                        // PlayActivity receives fs and the video id, with the id converted to a
                        // string.
                        it.putExtra("id",vo.vid.toString())
                        startActivity(it)
                    }
                }

                Glide.with(holder.v).load(vo.imgs).placeholder(R.mipmap.loadimg)
                    .into(holder.imgView)

            }catch (e:Exception){}
        }

    }

    /**
     * When no user is logged in, loadZanvs stops the spinner and shows the logged-out text without
     * sending a request.
     */
    private fun loadZanvs(pg:Int = 1,){
        if(RuisApplication.instance.userInfo==null){
            refreshLyt?.isRefreshing = false
            moreText?.text = "未登录"
            return
        }
        if(isreq){
            return
        }
        isreq = true
        // A request for page 1 or lower clears the list first, so the response replaces the old
        // items instead of being appended to them.
        if(pg<=1){
            datas.clear()
            vsAdapter.notifyDataSetChanged()
        }
        moreText?.text = "正在加载..."
        val httpApi = Prisazo.newHttpApi(ruisUtils.ApiHost+"/app/user/zanvs")
        // fastjson serializes the page number into the JSON body as {"page": pg}.
        var params: Map<String, Any> = mapOf("page" to pg)
        httpApi.doJsonsAsyn(JSON.toJSONBytes(params),object :HttpCallback{
            override fun err(errs: Exception?) {
                // Clearing isreq on failure lets a later scroll or login event try again.
                isreq = false
                handler.sendEmptyMessage(1)
                handler.post {
                    moreText?.text = "加载失败，网络错误"
                }
                Log.e("ruis-" + TAG, "getUserInfo err:", errs)
            }
            override fun ok(res: Response?) {
                try {
                    isreq = false
                    handler.sendEmptyMessage(1)
                    val s = res?.bodyReadAlls()
                    // statusCode returns a Long, so it is compared with 200L.
                    if (res?.statusCode() == 200L) {
                        var page = JSON.parseObject(s, UIZanVideos.Page::class.java)
                        if(page==null) return
                        // mPage is set on the callback thread before the items are appended
                        // through the handler.
                        mPage = page.page

                        handler.post {
                            if(page.data!=null)
                                datas.addAll(page.data!!)
                            vsAdapter.notifyDataSetChanged()

                            // For example, page 3 of 3, a total of 0, or an empty data array all
                            // show the end-of-list text.
                            if(page.total <= 0 || page.page == page.pages || (page.data?.size ?: 0) <= 0) {
                                moreText?.text = "没有更多了"
                            }
                        }
                    } else {
                        handler.post {
                            moreText?.text = "加载失败，请重试"
                        }
                        Log.d("ruis-" + TAG, "req err(${res?.statusCode()}):${s}")
                    }
                }catch (e:Exception){
                    handler.post {
                        moreText?.text = "加载失败，请重试"
                    }
                    Log.e("ruis-" + TAG, "req ok err:", e)
                }
            }


        })
        return

    }

}
