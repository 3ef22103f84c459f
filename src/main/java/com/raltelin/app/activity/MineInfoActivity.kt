/*
 * Shows the signed-in user's profile and lets them change the avatar, birthday and grade, or open
 * MineInfosActivity to edit other fields. onCreate first fills the nickname, phone and avatar from
 * the cached RuisApplication user info via upInfo. It then loads the full profile asynchronously
 * with getInfos into mInfos, and most edit rows do nothing until that arrives. Each edit posts
 * JSON to the server and, on success, posts an EventBus event that this activity also receives:
 * LoginEvent reruns upInfo and UserInfoEvent reruns getInfos, so the screen refreshes itself.
 * Network callbacks touch views only through runOnUiThread, and the isReq and reqing flags stop a
 * second request while one is in flight.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.MeUserInfos
import com.raltelin.app.event.LoginEvent
import com.raltelin.app.event.UserInfoEvent
import com.raltelin.app.ui.widget.SettingItemView
import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils

import de.hdodenhof.circleimageview.CircleImageView

import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import jsc.kit.wheel.dialog.DateTimeWheelDialog

import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineInfoActivity : RuisActivity() {
    /**
     * Request code passed to startActivityForResult by the avatar click and checked again in
     * onActivityResult.
     */
    private val REQUEST_CODE_SELECTIMAGE = 1
    /**
     * Used both to parse the server's birth string and to format the picked date for upload, so
     * both sides use the yyyy-MM-dd form, e.g. "1990-03-05".
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Stays null until getInfos gets a 200 reply; the mInfos?.run guards below make the name,
     * remark and auth rows ignore taps until then.
     */
    var mInfos: MeUserInfos? = null

    /**
     * Shared by BirthSelect and GradeOKCallback, so only one profile update of either kind can be
     * pending at a time.
     */
    var isReq = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the userInfo check, so even the early-finish path reaches the matching
        // unregister in onDestroy.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_mine_info)

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }

        // Without a cached user there is nothing to show, so the activity closes before any
        // request is sent or listener is attached.
        if (RuisApplication.instance.userInfo == null) {
            finish()
            return
        }

        // Cached fields appear at once; getInfos then fills the rest when the network reply comes
        // back.
        upInfo()

        getInfos()

        findViewById<CircleImageView>(R.id.profileImg).setOnClickListener {
            //选择图片
            val intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The MIME filter limits the picker to images; the chosen URI comes back through
            // onActivityResult.
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_CODE_SELECTIMAGE)
        }

        // Unlike the other editor rows, the nickname row opens without waiting for mInfos and
        // passes no current value.
        findViewById<SettingItemView>(R.id.setItNick).setOnClickListener {
            val intent = Intent(this, MineInfosActivity::class.java);
            intent.putExtra("typ", "NICK")
            startActivity(intent)
        }
        findViewById<SettingItemView>(R.id.setItName).setOnClickListener {
            // Inside run the receiver is the MeUserInfos object, so the Intent needs the qualified
            // this@MineInfoActivity as its context.
            mInfos?.run {
                val intent = Intent(this@MineInfoActivity, MineInfosActivity::class.java);
                intent.putExtra("typ", "RELNAME")
                intent.putExtra("value", mInfos?.info?.relName)
                startActivity(intent)
            }
        }
        findViewById<SettingItemView>(R.id.setItRemrk).setOnClickListener {
            mInfos?.run {
                val intent = Intent(this@MineInfoActivity, MineInfosActivity::class.java);
                intent.putExtra("typ", "REMARK")
                intent.putExtra("value", mInfos?.info?.remark)
                startActivity(intent)
            }
        }
        findViewById<SettingItemView>(R.id.setItBirth).setOnClickListener {
            selectBirth()
        }
        findViewById<SettingItemView>(R.id.setItAuthu).setOnClickListener {
            mInfos?.run {
                val intent = Intent(this@MineInfoActivity, MineInfosActivity::class.java);
                intent.putExtra("typ", "AUTHU")
                startActivity(intent)
            }
        }
        findViewById<SettingItemView>(R.id.setItAutht).setOnClickListener {
            mInfos?.run {
                val intent = Intent(this@MineInfoActivity, MineInfosActivity::class.java);
                intent.putExtra("typ", "AUTHT")
                startActivity(intent)
            }
        }
        // Hidden by default; getInfos shows them only when uiParam.yiqing is true.
        findViewById<Button>(R.id.cardBtn).visibility = View.GONE
        findViewById<TextView>(R.id.cardsText).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Reads the cached user info, puts nick in the nickname row and name in the phone row, and
     * lets Glide load avat into the round image with a placeholder. Called from onCreate, on every
     * LoginEvent and after an avatar upload, and any exception is swallowed so a failed view
     * lookup leaves the screen as it was.
     */
    fun upInfo() {
        try {
            RuisApplication.instance.userInfo?.run {
                findViewById<SettingItemView>(R.id.setItNick).setConts(nick)
                findViewById<SettingItemView>(R.id.setItPhone).setConts(name)
                val it = findViewById<CircleImageView>(R.id.profileImg)

                Glide.with(this@MineInfoActivity)
                        .load(avat)
                        .placeholder(R.mipmap.usern)
                        .into(it)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * MAIN thread mode lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(e: LoginEvent) {
        upInfo()
    }

    /**
     * Fired after a successful birthday or grade update, so the rows are refilled from the server
     * rather than updated locally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserinfoEvent(e: UserInfoEvent) {
        getInfos()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("ruis-MineInfoActivity", "onActivityResult requestCode:${requestCode}，resultCode:${resultCode}")
        // Other request codes, a null intent or a null data URI all end here without action.
        if (requestCode == REQUEST_CODE_SELECTIMAGE && data != null) {
            val uri = data.data
            if (uri != null) {
                selectImage(uri)
            }
        }
    }

    /**
     * Turns a picked media-document URI into a file path through MediaStore, then uploads the file
     * as base64. For a document id "image:42", split gives type "image" and id "42", and the query
     * selects the row where _ID = 42.
     */
    private fun selectImage(uri: Uri) {
        Log.d("ruis-MineInfoActivity", "selectImage get:${uri}")
        var cursor: Cursor? = null
        var vFile: File? = null

        // Non-document URIs get the not-found toast, while document URIs from any other authority
        // return without a message.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            Log.d("ruis-MineInfoActivity", "selectImage get:${uri.authority}")
            if ("com.android.providers.media.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri);
                Log.d("ruis-MineInfoActivity", "docId:${docId}")
                val split = docId.split(":").toTypedArray()
                val type = split[0]

                // Needs both parts of the id; a non-image type or an id with no colon gets the
                // not-an-image toast.
                if ("image" == type && split.size >= 2) {
                    val id = split[1]
                    val selection = MediaStore.Images.Media._ID + "=?"
                    val selectionArgs = arrayOf(id)
                    try {
                        cursor = contentResolver
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null)

                        if (cursor != null && cursor.moveToFirst()) {
                            val clms = cursor.columnNames
                            Log.d("ruis-MineInfoActivity", "cursor clums:${clms.joinToString(",")}")

                            // DATA holds the file's path on disk; a null value throws into the
                            // catch, which closes the cursor and shows the failure toast.
                            val colid = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                            val vpath = cursor.getString(colid) ?: throw Exception()

                            vFile = File(vpath)
                        } else {
                            Log.d("ruis-MineInfoActivity", "cursor no move")
                        }

                    } catch (e: Exception) {
                        Log.e("ruis-MineInfoActivity", "contentResolver err", e)
                        cursor?.close()
                        showToast("获取图片信息失败")
                        return
                    }
                } else {
                    showToast("不是图片")
                    return
                }
            } else {
                return
            }
        } else {
            showToast("未找到文件")
            return
        }
        // Closes the cursor only on the success path, because the catch above already closed it
        // before returning.
        if (cursor != null) {
            cursor.close()
        }
        // The path from MediaStore must still point at a real file, or the upload is skipped
        // without a toast.
        if (vFile != null && vFile.exists()) {
            Log.d("ruis-MineInfoActivity", "vFile exists:${vFile.absolutePath}")

        } else {
            Log.d("ruis-MineInfoActivity", "vFile not exists:${uri}")
            return
        }
        // The label shows an uploading text; both ok and err set it back to the prompt text.
        runOnUiThread {
            findViewById<TextView>(R.id.profileText).text = "上传中..."
        }
        // The request body is JSON of the form {"img": base64 of the file}.
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/upimg")
                .doJsonsAsyn(JSON.toJSONBytes(mapOf("img" to ioUtils.getImageBase64(vFile))), object : HttpCallback {
                    override fun ok(res: Response?) {
                        try {
                            runOnUiThread {
                                findViewById<TextView>(R.id.profileText).text = "点击头像更改"
                            }
                            // The body is read before the status check so a non-200 reply can show
                            // the server's text as a toast.
                            val body = res?.bodyReadAlls()
                            if (res != null && res.statusCode() == 200L) {
                                // On 200 the response body becomes the new avatar value in the
                                // cache. The LoginEvent makes onLoginEvent call upInfo as well, on
                                // top of the direct call below.
                                RuisApplication.instance.userInfo?.run {
                                    avat = body
                                }
                                EventBus.getDefault().post(LoginEvent())
                                runOnUiThread {
                                    upInfo()
                                }
                            } else {
                                runOnUiThread {
                                    showToast(body)
                                }
                            }
                        } catch (error: Exception) {

                        }
                    }

                    override fun err(errs: Exception) {
                        Log.e("ruis-MineInfoActivity", "upimg err:", errs)
                        runOnUiThread {
                            findViewById<TextView>(R.id.profileText).text = "点击头像更改"
                        }
                    }
                })
    }

    /**
     * Fetches the full profile with no request body, parses it into MeUserInfos, stores it in
     * mInfos on the callback thread and fills the rows on the UI thread.
     */
    private fun getInfos() {
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/info")
                .doAsyn(null, (object : HttpCallback {
                    override fun ok(res: Response?) {
                        try {
                            val body = res?.bodyReadAlls()
                            if (res != null && res.statusCode() == 200L) {
                                val oinfos = JSON.parseObject(body, MeUserInfos::class.java)
                                // Assigned before the UI update is queued, so the guarded row
                                // clicks work as soon as the reply is parsed.
                                mInfos = oinfos
                                runOnUiThread {
                                    findViewById<SettingItemView>(R.id.setItName).setConts(oinfos?.info?.relName)
                                    findViewById<SettingItemView>(R.id.setItRemrk).setConts(oinfos?.info?.remark)
                                    findViewById<SettingItemView>(R.id.setItBirth).setConts(oinfos?.birth)
                                    findViewById<SettingItemView>(R.id.setItGrade).setConts(oinfos?.grade)
                                    // Only 1 and 2 have their own labels; any other value,
                                    // including null, shows the default label.
                                    when (oinfos?.authUser) {
                                        1 -> findViewById<SettingItemView>(R.id.setItAuthu).setConts("已认证")
                                        2 -> findViewById<SettingItemView>(R.id.setItAuthu).setConts("审核中")
                                        else -> findViewById<SettingItemView>(R.id.setItAuthu).setConts("未认证")
                                    }
                                    // Same scheme as authUser, with an extra label for 3.
                                    when (oinfos?.authTeacher) {
                                        1 -> findViewById<SettingItemView>(R.id.setItAutht).setConts("已认证")
                                        2 -> findViewById<SettingItemView>(R.id.setItAutht).setConts("审核中")
                                        3 -> findViewById<SettingItemView>(R.id.setItAutht).setConts("未通过")
                                        else -> findViewById<SettingItemView>(R.id.setItAutht).setConts("未认证")
                                    }
                                    // The card views hidden in onCreate are shown only when this
                                    // flag is true.
                                    if (RuisApplication.instance.uiParam?.yiqing == true) {
                                        findViewById<Button>(R.id.cardBtn).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.cardsText).visibility = View.VISIBLE
                                        // Only -1 leaves the button enabled and wires it to
                                        // getCardFun; 1, 0 and every other value disable it with a
                                        // faded background (alpha 50 of 255), and unlisted values
                                        // read as already claimed.
                                        when (oinfos.card) {
                                            -1 -> findViewById<Button>(R.id.cardBtn)
                                                    .setOnClickListener {
                                                        getCardFun()
                                                    }
                                            1 -> findViewById<Button>(R.id.cardBtn).run {
                                                text = "生效中"
                                                isEnabled = false
                                                background.alpha = 50
                                            }
                                            0 -> findViewById<Button>(R.id.cardBtn).run {
                                                text = "已失效"
                                                isEnabled = false
                                                background.alpha = 50
                                            }
                                            else -> findViewById<Button>(R.id.cardBtn).run {
                                                text = "已领取"
                                                isEnabled = false
                                                background.alpha = 50
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A reply that is not 200 gets a generic failure toast; a parse
                                // error in the try above is swallowed.
                                runOnUiThread {
                                    showToast("获取资料失败")
                                }
                            }
                        } catch (error: Exception) {

                        }
                    }

                    override fun err(errs: Exception) {
                        Log.e("ruis-getInfos", "user/info err:", errs)
                        runOnUiThread {
                            showToast("获取资料失败，网络错误")
                        }
                    }
                }))
    }

    /**
     * Created on first use and reused, so each selectBirth call reconfigures the same dialog.
     */
    private val birthDialog by lazy {
        DateTimeWheelDialog(this@MineInfoActivity)
    }

    private fun selectBirth() {
        // The earliest selectable moment is 1950, first day of January, at 00:00.
        val startC = Calendar.getInstance()
        startC.set(Calendar.YEAR, 1950)
        startC.set(Calendar.MONTH, 0)
        startC.set(Calendar.DAY_OF_MONTH, 1)
        startC.set(Calendar.HOUR_OF_DAY, 0)
        startC.set(Calendar.MINUTE, 0)
        val sDate = startC.time

        // Only the year and day are set, so the default pick keeps today's month and time of day,
        // moved to day 1 of that month in 2000.
        val endC = Calendar.getInstance()
        endC.set(Calendar.YEAR, 2000)
        endC.set(Calendar.DAY_OF_MONTH, 1)
        val eDate = endC.time

        // The dialog is shown first and configured afterwards.
        birthDialog.show()
        birthDialog.setTitle("选择生日")
        birthDialog.configShowUI(2)
        // The selectable range runs from the 1950 start to the current moment.
        birthDialog.setDateArea(sDate, Date(), true)//区域
        try {
            // Starts with the year-2000 default, then replaces it with the stored birthday if
            // there is one and it parses; a parse failure keeps the default.
            birthDialog.updateSelectedDate(eDate)//选中
            if (StringUtils.isNotBlank(mInfos?.birth)) {
                val selc = fmt.parse(mInfos?.birth) ?: throw Exception()
                birthDialog.updateSelectedDate(selc)//选中
            }
        } catch (e: Exception) {

        }
        birthDialog.setOKButton("确定", BirthSelect())//  OK按钮
    }

    /**
     * OK handler for the birthday dialog. It posts the picked date as a BIRTHDAY update, and on
     * success UserInfoEvent makes getInfos reload the rows.
     */
    inner class BirthSelect : DateTimeWheelDialog.OnClickCallBack {

        /**
         * @param view  Click View
         * @return enable
         **/
        override fun callBack(view: View?, selectedDate: Date): Boolean {

            // A tap while a birthday or grade update is pending only shows a retry toast.
            if (isReq) {
                showToast("请稍后再试")
                return false
            }
            if (!isReq)
                isReq = true

            Log.d("ruis-BirthSelect", "selectedDate:${selectedDate}")
            // Sends {"typ":"BIRTHDAY","value":"yyyy-MM-dd"} using the shared fmt.
            Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/upinfos")
                    .doJsonsAsyn(JSON.toJSONBytes(mapOf(
                            "typ" to "BIRTHDAY",
                            "value" to fmt.format(selectedDate)
                    )), object : HttpCallback {
                        override fun ok(res: Response?) {
                            try {
                                // Cleared first so that later exceptions in this block, which are
                                // swallowed, cannot leave the flag stuck.
                                isReq = false
                                val body = res?.bodyReadAlls()
                                if (res != null && res.statusCode() == 200L) {
                                    //成功
                                    EventBus.getDefault().post(UserInfoEvent())
                                } else {
                                    runOnUiThread {
                                        showToast(body)
                                    }
                                }
                            } catch (error: Exception) {

                            }
                        }

                        override fun err(errs: Exception) {
                            isReq = false
                            runOnUiThread {
                                showToast("网络错误")
                            }
                        }
                    })
            // Returns the same value whether or not a request was sent.
            return false
        }
    }

    /**
     * Wheel entry that passes txt to WheelItem as its display text and carries type and code
     * along; GradeOKCallback uploads code.
     */
    inner class GradeWheelItem(val txt: String?, val type: String?, val code: String?) : jsc.kit.wheel.base.WheelItem(txt) {

    }

    /**
     * OK handler for a column wheel where only the first column, a GradeWheelItem, is read. It
     * follows the same isReq pattern as BirthSelect.
     */
    inner class GradeOKCallback : jsc.kit.wheel.dialog.ColumnWheelDialog.OnClickCallBack<GradeWheelItem, jsc.kit.wheel.base.WheelItem, jsc.kit.wheel.base.WheelItem, jsc.kit.wheel.base.WheelItem, jsc.kit.wheel.base.WheelItem> {

        /**
         * @param view  Click View
         * @return enable
         **/
        override fun callBack(view: View?, item0: GradeWheelItem?, item1: jsc.kit.wheel.base.WheelItem?, item2: jsc.kit.wheel.base.WheelItem?, item3: jsc.kit.wheel.base.WheelItem?, item4: jsc.kit.wheel.base.WheelItem?): Boolean {
            if (isReq) {
                showToast("请稍后再试")
                return false
            }
            if (!isReq)
                isReq = true
            // If item0 is null, the update below is still sent, with a null value.
            Log.d("ruis-GradeOKCallback", "item0(${item0?.type}:${item0?.code}):${item0?.txt}")

            // Sends {"typ":"GRADE","value":code}, and a 200 reply triggers the same UserInfoEvent
            // reload as a birthday change.
            Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/upinfos")
                    .doJsonsAsyn(JSON.toJSONBytes(mapOf(
                            "typ" to "GRADE",
                            "value" to item0?.code
                    )), object : HttpCallback {
                        override fun ok(res: Response?) {
                            try {
                                isReq = false
                                val body = res?.bodyReadAlls()
                                if (res != null && res.statusCode() == 200L) {
                                    //成功
                                    EventBus.getDefault().post(UserInfoEvent())
                                } else {
                                    runOnUiThread {
                                        showToast(body)
                                    }
                                }
                            } catch (error: Exception) {

                            }
                        }

                        override fun err(errs: Exception) {
                            isReq = false
                            runOnUiThread {
                                showToast("网络错误")
                            }
                        }
                    })
            return false
        }
    }

    /**
     * Separate from isReq, so claiming the card does not block birthday or grade updates.
     */
    var reqing = false
    /**
     * Wired to the card button only when getInfos sees card == -1. It posts a claim request with
     * typ "yiqing", and on 200 sets the button to the same disabled, faded claimed state that
     * getInfos uses for unlisted card values.
     */
    fun getCardFun() {
        if (reqing) {
            return
        }
        reqing = true
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/card/get")
                .doJsonsAsyn(JSON.toJSONBytes(mapOf(
                        "typ" to "yiqing"
                )), (object : HttpCallback {
                    override fun ok(res: Response?) {
                        try {
                            // Reset before reading the body, as in the other callbacks, so a later
                            // swallowed exception still allows another attempt.
                            reqing = false
                            val body = res?.bodyReadAlls()
                            if (res != null && res.statusCode() == 200L) {
                                runOnUiThread {
                                    findViewById<Button>(R.id.cardBtn).run {
                                        text = "已领取"
                                        isEnabled = false
                                        background.alpha = 50
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    showToast(body)
                                }
                            }
                        } catch (error: Exception) {

                        }
                    }

                    // A network error resets the flag too, so the button can be tapped again.
                    override fun err(errs: Exception) {
                        reqing = false
                        Log.e("ruis-getCardFun", "user/info err:", errs)
                        runOnUiThread {
                            showToast("获取失败，网络错误")
                        }
                    }
                }))
    }
}
