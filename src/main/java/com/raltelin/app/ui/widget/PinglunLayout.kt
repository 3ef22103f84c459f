/*
 * A comment panel for a single subject given by a type and id. It shows top-level comments in a
 * RecyclerView and fetches them a page at a time by posting JSON to an HTTP API. It can also post
 * a new comment or reply and like a comment. Top-level comments live in datas, and each comment's
 * replies live in datahfs under the same adapter position. Each Holder binds one comment and can
 * fetch its replies into its own list, which a nested adapter shows through Holders rows. The
 * isreq flag is shared by page and reply loads, and isrequ is shared by posting and liking, so
 * each pair never runs two requests at once.
 */
package com.raltelin.app.ui.widget

import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.bean.UIPinglun
import com.raltelin.app.utils.ruisUtils
import prisazo.Prisazo
import java.util.LinkedList
import org.apache.commons.lang3.StringUtils

class PinglunLayout : LinearLayout {
  internal val TAG = PinglunLayout::class.java.simpleName
  internal val imm by lazy {
    createImm(this)
  }
  private val MSGWT_UPINFO = 1
  internal val MSGWT_TOAST = 2
  /**
   * The Handler is bound to the looper of the thread that constructs the view, so anything posted
   * to it runs on that thread.
   */
  internal val handlerm = Handler(createHandlerCallback(this))
  internal var mTyp = ""
  internal var mTid = ""
  /**
   * Sent as toid and rootid when posting a comment, and either may be null.
   */
  internal var hftid: String? = null
  internal var hfrtid: String? = null
  /**
   * When a scroll comes to rest, the code requests page mPage + 1.
   */
  internal var mPage = 0
  internal var hfhod: Holder? = null
  /**
   * Indexed by adapter position, and the same position is the key for that comment's replies in
   * datahfs.
   */
  internal val datas = LinkedList<UIPinglun>()
  internal val datahfs = SparseArray<LinkedList<UIPinglun>>()
  internal val pinglunAdapter = PinglunAdapter(this)
  private val immLayoutChangeListener:View.OnLayoutChangeListener = ImmLayoutChangeListener(this)
  /**
   * Set before a comment page or reply page is requested, and any later load call returns at once
   * while it stays true.
   */
  internal var isreq = false
  /**
   * Set before a post or like request and checked by both, so at most one of them starts while it
   * is true.
   */
  internal var isrequ = false

  constructor(ctx: Context) : super(ctx) {
    initView(ctx, null)
  }

  constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
    initView(ctx, attrs)
  }

  constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
    initView(ctx, attrs)
  }

  private fun initView(ctx: Context, attrs: AttributeSet?) {
    setBackgroundColor(0xDDDDDD)
    val view = LayoutInflater.from(ctx).inflate(R.layout.view_pinglun, this)

    view.findViewById<LinearLayout>(R.id.pinglunLyt).setOnClickListener(createPinglunLytClickListener())

    // The panel starts hidden and only becomes visible when loadPinglun is called with show set to
    // true.
    findViewById<LinearLayout>(R.id.pinglunLyt)?.visibility = View.GONE
    findViewById<RelativeLayout>(R.id.modLyt).setOnClickListener { hidePinglun() }
    findViewById<RelativeLayout>(R.id.closeLyt).setOnClickListener { hidePinglun() }
    findViewById<ImageView>(R.id.addPlBtn).setOnClickListener { addPinglun() }
    findViewById<RecyclerView>(R.id.plRecyView).setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
    findViewById<RecyclerView>(R.id.plRecyView).setAdapter(pinglunAdapter)
    findViewById<LinearLayout>(R.id.pinglunsLyt).addOnLayoutChangeListener(immLayoutChangeListener)
    findViewById<RecyclerView>(R.id.plRecyView).addOnScrollListener(object : RecyclerView.OnScrollListener() {

      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Every time scrolling settles, the next page is requested for mTyp and mTid. A settle
        // that happens during a load is dropped because of the isreq check.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          loadPinglun(mPage + 1, false, mTyp, mTid)
        }
      }
    })

    // Posting defers InitViewRunnable until after the current message, which is after construction
    // has finished.
    handlerm.post(InitViewRunnable(this))
  }
  fun isShow() = findViewById<LinearLayout>(R.id.pinglunLyt).visibility == View.VISIBLE

  fun hidePinglun() {

    // This only starts the exit animation and does not change visibility itself. exitAnim may
    // still be null here.
    findViewById<LinearLayout>(R.id.pinglunLyt).startAnimation(exitAnim)

  }
  internal var enterAnim: Animation? = null
  internal var exitAnim: Animation? = null
  /**
   * A page of 1 or less resets both lists and scrolls to the top before fetching. For example,
   * loadPinglun("a", "b") requests page 1 without showing the panel.
   */
  fun loadPinglun(pg: Int, show: Boolean, typ: String, tid: String) {
    if (isreq) return
    isreq = true
    if (pg <= 1) {
      datas.clear()
      datahfs.clear()
      pinglunAdapter.notifyDataSetChanged()
      findViewById<NestedScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
    }
    if (show) {
      findViewById<LinearLayout>(R.id.pinglunLyt).visibility = View.VISIBLE
      findViewById<LinearLayout>(R.id.pinglunLyt).startAnimation(enterAnim)
    }

    findViewById<TextView>(R.id.moreText).text = "正在加载..."
    // The request body uses the typ and tid parameters, not the mTyp and mTid fields.
    Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/pub/pingluns").doJsonsAsyn(JSON.toJSONBytes(mapOf(
        "page" to pg,
        "typ" to typ,
        "tid" to tid
    )), createLoadPinglunCallback(this, typ, tid))

  }
  fun loadPinglun(typ: String, tid: String) = loadPinglun(1, false, typ, tid)
private fun addPinglun(){
  // A null text ends the call silently, while blank text shows a prompt.
  val data = findViewById<EditText>(R.id.pinglunEdit).text ?: return
  // isBlank rejects input that is only whitespace, such as "   ", as well as empty input.
  if(StringUtils.isBlank(data)){
    handlerm.post {
      Toast.makeText(context,"请输入内容",Toast.LENGTH_SHORT).show()
    }
    return
  }
  if(isrequ)return
  isrequ = true

  // The post goes to the current subject, with hftid and hfrtid as the reply target. The result is
  // handled by the callback.
  Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/user/pl/add").doJsonsAsyn(JSON.toJSONBytes(mapOf(
      "typ" to mTyp,
      "tid" to mTid,
      "toid" to hftid,
      "rootid" to hfrtid,
      "cont" to data
  )),createAddPinglunCallback(this))
}
  internal fun zanPinglun(data:UIPinglun?,hod: Holder?,hods: Holders?){

    // only a comment not liked yet can be liked
    if(data == null || data.zaned != false)return
    // Uses the same flag as addPinglun, so a like is ignored while a post is in flight and the
    // other way round.
    if(isrequ)return
    isrequ = true

    Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/user/pl/zan").doJsonsAsyn(JSON.toJSONBytes(mapOf(
        "id" to data.id
    )),createZanPinglunCallback(this,data,hod,hods))
  }
  /**
   * pos indexes both datas and datahfs, and hfpg holds the reply page for this comment.
   */
  inner class Holder(val view: View) : RecyclerView.ViewHolder(view) {
    internal val layout get() = this@PinglunLayout
    internal val lineLyt by lazy { lineLytLookup(this) }
    internal val hfLyt by lazy { hfLytLookup(this) }
    internal val profileImg by lazy {
      profileImgLookup(this)
    }
    internal val nickText by lazy {
      nickTextLookup(this)
    }
    internal val contText by lazy {
      contTextLookup(this)
    }
    val xinTxt  by lazy { xinTxtLookup(this)}
    val xinBtn by lazy { xinBtnLookup(this)}
    val xinImg by lazy { xinImgLookup(this)}
    val hfTxt by lazy { hfTxtLookup(this)}
    val hfRecyView by lazy { hfRecyViewLookup(this)}

    var pos = 0
    var hfpg = 1
    /**
     * Called on every update, so listeners are replaced and a new reply adapter is set on each
     * rebind.
     */
    private fun bind(){
      profileImg.setOnClickListener(createHolderProfileImgClickListener(this))
      xinBtn.setOnClickListener(createHolderXinBtnClickListener(this))
      lineLyt.setOnClickListener(createHolderLineLytClickListener(this))
      hfRecyView.setLayoutManager(LinearLayoutManager(this@PinglunLayout.context,LinearLayoutManager.VERTICAL,false))
      hfRecyView.setAdapter(PinglunhfAdapter(this))

     hfTxt.setOnClickListener(createHolderHfTxtClickListener(this))
    }
    fun update(){
      try {
        bind()
        val item = datas.get(pos)
        // Each bind replaces the reply list for this position with an empty one. Any replies
        // fetched before are dropped until they are loaded again.
        datahfs.put(pos,LinkedList())
        Glide.with(context).load(item.avat).placeholder(R.mipmap.usern).into(profileImg)
        nickText.setText("${item.lou}楼 ${item.nick}")
        // The comment text is escaped so user input is shown as plain text, with the time appended
        // in grey.
        contText.setText(Html.fromHtml("${Html.escapeHtml("${item.cont}")}    <font color='#aaaaaa' size='12'>${item.timestr}</font>"))
        xinTxt.setText("${item.zans}")
        updateXin()
        // A null reply count counts as 0. For example, hfs = 3 shows the "----查看回复(3)----" link
        // and keeps the reply list hidden.
        if((item.hfs?:0L) > 0L){
          hfLyt.visibility = View.VISIBLE
          hfRecyView.visibility = View.GONE
          hfTxt.visibility = View.VISIBLE
          hfTxt.setText("----查看回复(${item.hfs})----")

        }else{
          hfLyt.visibility = View.GONE
        }


      }catch (e:Exception){

      }
    }


    fun updateXin(){
      val item = datas.get(pos)
      xinTxt.setText("${item.zans}")
      // Only zaned == true shows the filled heart. Both null and false show the other icon.
      if(item.zaned == true){
        xinImg.setImageResource(R.mipmap.aixind)
      }else{
        xinImg.setImageResource(R.mipmap.aixinhs)
      }
    }
    /**
     * This shares isreq with loadPinglun, so a reply fetch is ignored while a comment page is
     * loading. A pg of 1 or less clears this comment's reply list first.
     */
    fun loadHfPinglun(pg: Int){
      val pl = datas.get(pos)
      val plhfs = datahfs.get(pos)
      if (isreq) return
      isreq = true
      if (pg <= 1) {
        plhfs.clear()
      }

      // Asks the same endpoint for replies by adding the parent id as rootid and lev = -1.
      Prisazo.newHttpApi("${ruisUtils.ApiHost}/app/pub/pingluns").doJsonsAsyn(JSON.toJSONBytes(mapOf(
          "page" to pg,
          "typ" to this@PinglunLayout.mTyp,
          "tid" to this@PinglunLayout.mTid,
          "rootid" to pl.id,
          "lev" to -1
      )), createLoadHfPinglunCallback(this, pl, plhfs))

    }
  }
  private inner class PinglunhfAdapter(val prt: Holder) : RecyclerView.Adapter<Holders>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holders {

      return Holders(prt,LayoutInflater.from(context).inflate(R.layout.pinglun_hf_item, parent, false))
    }

    override fun getItemCount(): Int {
      // Returns 0 when the parent position has no reply list yet.
      return datahfs.get(prt.pos)?.size?:0
    }

    override fun onBindViewHolder(holder: Holders, position: Int) {
      holder.pos = position
      holder.update()
    }
  }
 /**
  * Binds one reply, where pos indexes the reply list that plhfs resolves.
  */
 inner class Holders(val prt: Holder, val view: View) : RecyclerView.ViewHolder(view) {
    internal val layout get() = this@PinglunLayout
    internal val plhfs by lazy { plhfsLookup(this) }
    internal val lineLyt by lazy { holdersLineLytLookup(this) }
    internal val profileImg by lazy {
      holdersProfileImgLookup(this)
    }
    internal val nickText by lazy {
      holdersNickTextLookup(this)
    }
    internal val contText by lazy {
      holdersContTextLookup(this)
    }
    val xinTxt  by lazy { holdersXinTxtLookup(this)}
    val xinBtn by lazy { holdersXinBtnLookup(this)}
    val xinImg by lazy { holdersXinImgLookup(this)}

    var pos = 0
    private fun bind(){
      profileImg.setOnClickListener(createHoldersProfileImgClickListener())
      xinBtn.setOnClickListener(createHoldersXinBtnClickListener(this))
      lineLyt.setOnClickListener(createHoldersLineLytClickListener(this))
    }
    /**
     * Same binding steps as Holder.update, but reading from the reply list, and failures are
     * ignored in the same way.
     */
    fun update(){
      try {
        bind()
        val pinglun = plhfs.get(pos)
        Glide.with(context).load(pinglun.avat).placeholder(R.mipmap.usern).into(profileImg)
        nickText.setText("${pinglun.lou}楼 ${pinglun.nick}")
        contText.setText(Html.fromHtml("${Html.escapeHtml("${pinglun.cont}")}    <font color='#aaaaaa' size='12'>${pinglun.timestr}</font>"))
        xinTxt.setText("${pinglun.zans}")
        updateXin()

      }catch (e:Exception){

      }
    }
    /**
     * Same icon rule as Holder.updateXin: only zaned == true shows the filled heart.
     */
    fun updateXin(){
      val pinglun = plhfs.get(pos)
      xinTxt.setText("${pinglun.zans}")
      if(pinglun.zaned == true){
        xinImg.setImageResource(R.mipmap.aixind)
      }else{
        xinImg.setImageResource(R.mipmap.aixinhs)
      }
    }
  }
}
