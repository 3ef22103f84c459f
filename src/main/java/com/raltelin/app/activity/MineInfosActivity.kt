/*
 * Shows one editable profile field or the personal or teacher verification form, chosen by the
 * "typ" string extra, and sends the result to the server. onCreate shows only the matching layout
 * and sets the title; for the two verification types it also loads the existing record through
 * getAuthuInfo. Text watchers keep the character counters current, and the submit button goes
 * through subFun to a validator and then to one of three request methods. The shared isReq flag
 * blocks a second request until the callback of the first clears it; a successful request posts an
 * EventBus event and finishes. A certificate photo comes back through onActivityResult,
 * selectAuthtImage turns it into jszgImgFile, and subAuthFun base64-encodes it when the form is
 * submitted.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.mylhyl.circledialog.CircleDialog
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.UserAuth
import com.raltelin.app.event.LoginEvent
import com.raltelin.app.event.UserInfoEvent
import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils

import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import java.io.File

import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus

class MineInfosActivity : RuisActivity() {

    /**
     * Request code passed to startActivityForResult for the image picker; onActivityResult
     * compares against it to recognise the picked photo.
     */
    private val SELECTIMAGE_AUTHT:Int = 1

    /**
     * Decides which layout is shown, which validator subFun calls and the "typ" value sent with
     * the profile-field requests; set once in onCreate.
     */
    private var mType:String = ""
    /**
     * Verification records parsed in getAuthuInfo; only mAutht is read again, by subJszgzFun, to
     * decide whether a photo is needed and whether the record is still under review.
     */
    private var mAuthu:UserAuth? = null
    private var mAutht:UserAuth? = null
    /**
     * True while any request is outstanding; every request method checks it first and each
     * callback resets it, so double taps get a toast instead of a second request.
     */
    private var isReq: Boolean = false

    /**
     * Set by selectAuthtImage only after the file is found to exist and has been previewed; null
     * means no new photo was chosen.
     */
    private var jszgImgFile: File? = null

    private val TAG = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_infos)

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            this.finish()
        }

        // All five sections are hidden first, so exactly one is made visible by the type branch
        // below.
        findViewById<LinearLayout>(R.id.nickLyt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.relNameLyt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.remarkLyt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.authuLyt).visibility = View.GONE
        findViewById<LinearLayout>(R.id.authtLyt).visibility = View.GONE

        // A missing extra becomes "", which matches no branch and so finishes the activity.
        mType = intent.getStringExtra("typ") ?: ""
        var value = intent.getStringExtra("value")
        if(value == null) {
            value = ""
        }
        if(mType == "NICK"){
            findViewById<TextView>(R.id.titText).text = "修改昵称"
            findViewById<LinearLayout>(R.id.nickLyt).visibility = View.VISIBLE
            // The nick comes from the cached user info, not from the "value" extra that the name
            // and remark branches use.
            findViewById<EditText>(R.id.nickEdit).setText(RuisApplication.instance.getUserInfo()?.nick)
        }else if(mType == "RELNAME"){
            findViewById<TextView>(R.id.titText).text = "修改名字"
            findViewById<LinearLayout>(R.id.relNameLyt).visibility = View.VISIBLE
            findViewById<EditText>(R.id.relNameEdit).setText(value)
        }else if(mType == "REMARK"){
            findViewById<TextView>(R.id.titText).text = "修改简介"
            findViewById<LinearLayout>(R.id.remarkLyt).visibility = View.VISIBLE
            findViewById<EditText>(R.id.remarkEdit).setText(value)
        }else if(mType == "AUTHU"){
            findViewById<TextView>(R.id.titText).text = "个人认证"
            findViewById<LinearLayout>(R.id.authuLyt).visibility = View.VISIBLE

            getAuthuInfo("user")
        }else if(mType == "AUTHT"){
            findViewById<TextView>(R.id.titText).text = "教师认证"
            findViewById<LinearLayout>(R.id.authtLyt).visibility = View.VISIBLE

            // Submit stays disabled and dimmed until getAuthuInfo re-enables it, so the form can't
            // be sent before the existing record is known.
            findViewById<Button>(R.id.subBtn).isEnabled = false
            findViewById<Button>(R.id.subBtn).background.alpha = 50

            getAuthuInfo("teacher")
        }else{
            // finish does not return, so the listeners below are still attached for an unknown
            // type.
            this.finish()
        }

        // Called once before the watcher is added so the counter shows the prefilled length, for
        // example "5/20" for a five-character nick.
        nickChange()
        findViewById<EditText>(R.id.nickEdit).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                nickChange()
            }
        })

        relNameChange()
        findViewById<EditText>(R.id.relNameEdit).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                relNameChange()
            }
        })

        remarkChange()
        findViewById<EditText>(R.id.remarkEdit).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                remarkChange()
            }
        })

        // The teacher fields get no initial counter call; their counters update once getAuthuInfo
        // fills them, because setText fires afterTextChanged.
        findViewById<EditText>(R.id.relName2Edit).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                relName2Change()
            }
        })

        findViewById<EditText>(R.id.numb2Edit).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                numb2Change()
            }
        })

        // Opens a content chooser limited to images; the result comes back in onActivityResult
        // under SELECTIMAGE_AUTHT.
        findViewById<ImageView>(R.id.jszgImg).setOnClickListener {
            val intent : Intent = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "image/*"
            startActivityForResult(intent,SELECTIMAGE_AUTHT )
        }

        findViewById<Button>(R.id.subBtn).setOnClickListener {
            subFun()
        }

        // Any exception from loading the placeholder image is swallowed, so a loading error can't
        // stop onCreate.
        try{
            Glide.with(this).load("http://static.app.example/image/app/selectPhoto.png").into(findViewById<ImageView>(R.id.jszgImg))
        }catch (ex:Exception){

        }
    }

    /**
     * The counter shows the raw length, including spaces, over the same limit the submit check
     * uses; "ab c" gives "4/20".
     */
    private fun nickChange(){
        val text = findViewById<EditText>(R.id.nickEdit).text.toString()
        findViewById<TextView>(R.id.nickText).text = text.length.toString() + "/20"
    }

    private fun relNameChange(){
        val text = findViewById<EditText>(R.id.relNameEdit).text.toString()
        findViewById<TextView>(R.id.relNameText).text = text.length.toString() + "/50"
    }

    private fun remarkChange(){
        val text = findViewById<EditText>(R.id.remarkEdit).text.toString()
        findViewById<TextView>(R.id.remarkText).text = text.length.toString() + "/200"
    }

    private fun relName2Change(){
        val text = findViewById<EditText>(R.id.relName2Edit).text.toString()
        findViewById<TextView>(R.id.relName2Text).text = text.length.toString() + "/20"
    }

    private fun numb2Change(){
        val text = findViewById<EditText>(R.id.numb2Edit).text.toString()
        findViewById<TextView>(R.id.numb2Text).text = text.length.toString() + "/30"
    }

    /**
     * Dispatches on mType; a type with no branch here makes the button do nothing.
     */
    private fun subFun(){
        if(mType == "NICK"){
            subNickFun()
        }else if(mType == "RELNAME"){
            subRelNameFun()
        }else if(mType == "REMARK"){
            subRemarkFun()
        }else if(mType == "AUTHT"){
            subJszgzFun()
        }
    }

    /**
     * Checks run in order: blank, length, then the in-flight flag, so invalid input never sets
     * isReq. The length is measured after trimming, so "  abc  " counts as 3.
     */
    private fun subNickFun(){
        val text = findViewById<EditText>(R.id.nickEdit).text.toString()
        val value = text.trim()
        if(StringUtils.isBlank(value)){
            showToast("请输入内容")
            return
        }
        if(value.length > 20){
            showToast("格式错误")
            return
        }

        if(isReq){
            showToast("请稍后再试")
            return
        }
        isReq = true

        val api = Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/upinfo")
        // The body is JSON such as {"typ":"NICK","nick":value}; the callbacks touch views only
        // through runOnUiThread.
        api.doJsonsAsyn(JSON.toJSONBytes(mapOf("typ" to mType, "nick" to value)), object : HttpCallback {
            override fun err(errs: Exception?) {
                isReq = false

                runOnUiThread {
                    showToast("网络错误")
                }
            }

            override fun ok(res: Response?) {
                try {
                    isReq = false

                    val conts = res?.bodyReadAlls()
                    // Only status 200 counts as success; any other status shows the response body
                    // as a toast.
                    if(res != null && res.statusCode() == 200L){
                        // The stored nick is taken from the response body, not from value. The
                        // server's reply becomes the local value.
                        RuisApplication.instance.getUserInfo()?.nick = conts

                        // A nick change posts LoginEvent, whereas the other field types post
                        // UserInfoEvent from subInfosValueFun.
                        EventBus.getDefault().post(LoginEvent())

                        runOnUiThread {
                            finish()
                        }
                    }else{
                        runOnUiThread {
                            showToast(conts)
                        }
                    }
                }catch(ex:java.lang.Exception){
                    Log.e("ruis-" + TAG, "upinfo err", ex)
                    runOnUiThread {
                        showToast("网络错误")
                    }
                }
            }

        })
    }

    /**
     * Same rules as the nick, but with a 50-character limit, and the request goes through the
     * shared subInfosValueFun.
     */
    private fun subRelNameFun(){
        val text = findViewById<EditText>(R.id.relNameEdit).text.toString()
        val value = text.trim()
        if(StringUtils.isBlank(value)){
            showToast("请输入内容")
            return
        }
        if(value.length > 50){
            showToast("格式错误")
            return
        }

        subInfosValueFun(value)
    }

    /**
     * There is no blank check here, so an empty or all-space remark is sent as an empty string;
     * only the 200-character limit applies.
     */
    private fun subRemarkFun(){
        val text = findViewById<EditText>(R.id.remarkEdit).text.toString()
        val value = text.trim()
        if(value.length > 200){
            showToast("格式错误")
            return
        }

        subInfosValueFun(value)
    }

    /**
     * Name and number are trimmed before the checks, and both must be non-empty to get past the
     * outer branch.
     */
    private fun subJszgzFun(){
        val nameText = findViewById<EditText>(R.id.relName2Edit).text.toString()
        val name = nameText.trim()
        val numberText = findViewById<EditText>(R.id.numb2Edit).text.toString()
        val number = numberText.trim()
        if(name.isNotEmpty() && number.isNotEmpty()){
            if(name.length > 20 || number.length > 30){
                showToast("格式错误")
                return
            }

            // A new certificate photo is only required when none was uploaded before
            if(mAutht?.imgn == null || mAutht!!.imgn as Int <= 0){
                if(jszgImgFile == null){
                    showToast("请选择证件照")
                    return
                }
            }

            // Status 2 is the same value getAuthuInfo uses to show the under-review state, so a
            // pending record cannot be submitted again.
            if(mAutht?.stat == 2){
                showToast("信息正在审核了")
                return
            }

            // subAuthFun runs only from the positive button; cancelling leaves isReq and the form
            // untouched.
            CircleDialog.Builder()
                .setTitle("确认")
                .setText("确定提交信息进入审核阶段吗？")
                .setNegative("取消",null)
                .setPositive("确定"){
                    subAuthFun(name, number)
                }
                .show(supportFragmentManager)
        }else{
            showToast("请输入内容")
            return
        }
    }

    /**
     * Shared by RELNAME and REMARK; the server tells them apart only by the "typ" value taken from
     * mType.
     */
    private fun subInfosValueFun(mvalue:String){
        if(isReq){
            showToast("请稍后再试")
            return
        }
        isReq = true

        val api = Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/upinfos")
        // On success it posts UserInfoEvent and closes; exceptions thrown while reading the
        // response are caught without any message.
        api.doJsonsAsyn(JSON.toJSONBytes(mapOf("typ" to mType, "value" to mvalue)), object : HttpCallback {
            override fun err(errs: Exception?) {
                isReq = false

                runOnUiThread {
                    showToast("网络错误")
                }
            }

            override fun ok(res: Response?) {
                try {
                    isReq = false

                    val conts = res?.bodyReadAlls()
                    if(res != null && res.statusCode() == 200L){
                        EventBus.getDefault().post(UserInfoEvent())

                        runOnUiThread {
                            finish()
                        }
                    }else{
                        runOnUiThread {
                            showToast(conts)
                        }
                    }
                }catch(ex:java.lang.Exception){

                }
            }

        })
    }

    /**
     * isReq is set and the label changed on the calling thread, before the block below starts, so
     * a second tap is refused right away.
     */
    private fun subAuthFun(name:String, number:String){
        if(isReq){
            showToast("请稍后再试")
            return
        }
        isReq = true

        findViewById<TextView>(R.id.jszgText).text = "正在上传..."

        Prisazo.newThread{
            // With no new photo the empty string is sent, which subJszgzFun allows only when
            // mAutht already reports a positive imgn.
            var imgval = ""
            if(jszgImgFile != null) {
                // The base64 encoding runs inside the Prisazo.newThread block rather than directly
                // in the click handler.
                imgval = ioUtils.getImageBase64(jszgImgFile as File)
            }

            val api = Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/auth/sub")
            // The body carries typ, name, numb and imgs; the response body is logged before the
            // status check.
            api.doJsonsAsyn(JSON.toJSONBytes(mapOf("typ" to mType, "name" to name, "numb" to number, "imgs" to imgval)), object : HttpCallback {
                override fun err(errs: Exception?) {
                    isReq = false

                    runOnUiThread {
                        showToast("网络错误")
                    }
                }

                override fun ok(res: Response?) {
                    try {
                        isReq = false

                        val conts = res?.bodyReadAlls()

                        Log.d("ruis-" + TAG, "subAuthFun:" + conts)
                        if(res != null && res.statusCode() == 200L){
                            EventBus.getDefault().post(UserInfoEvent())

                            runOnUiThread {
                                finish()
                            }
                        }else{
                            runOnUiThread {
                                showToast(conts)
                            }
                        }
                    }catch(ex:java.lang.Exception){

                    }
                }

            })
        }
    }

    /**
     * Sets isReq without checking it first, so submission stays blocked until this lookup answers.
     */
    private fun getAuthuInfo(typ:String){
        isReq = true

        // The button change goes through runOnUiThread, so it is safe whichever thread calls this
        // method.
        runOnUiThread {
            findViewById<Button>(R.id.subBtn).isEnabled = false
            findViewById<Button>(R.id.subBtn).background.alpha = 50
        }

        val api = Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/user/auth/info")
        api.doJsonsAsyn(JSON.toJSONBytes(mapOf("typ" to typ)), object : HttpCallback {
            override fun err(errs: Exception?) {
                isReq = false

                runOnUiThread {
                    findViewById<Button>(R.id.subBtn).isEnabled = true
                    findViewById<Button>(R.id.subBtn).background.alpha = 255
                    showToast("网络错误")
                }
            }

            override fun ok(res: Response?) {
                try {
                    isReq = false

                    // The button is re-enabled as soon as any response arrives, before the body is
                    // parsed; the stat branches below may disable or dim it again.
                    runOnUiThread {
                        findViewById<Button>(R.id.subBtn).isEnabled = true
                        findViewById<Button>(R.id.subBtn).background.alpha = 255
                    }

                    val conts = res?.bodyReadAlls()
                    if(res != null && res.statusCode() == 200L){
                        Log.d("ruis-" +TAG, "getAuthuInfo:" + conts)
                        var authInfo = JSON.parseObject(conts, UserAuth::class.java)
                        // A body that parses to null leaves the form empty and the record fields
                        // null.
                        if(authInfo == null){
                            return
                        }

                        // For the personal type the record is only stored, and nothing on screen
                        // is filled from it.
                        if(mType == "AUTHU"){
                            mAuthu = authInfo
                        }else{
                            mAutht = authInfo

                            runOnUiThread {
                                findViewById<EditText>(R.id.relName2Edit).setText(authInfo.relname)
                                findViewById<EditText>(R.id.numb2Edit).setText(authInfo.numbers)

                                // Status 1 only dims the button without disabling it, status 2
                                // disables it and status 3 shows the server's reason from status;
                                // any other value leaves the labels unchanged.
                                if(authInfo.stat == 1){
                                    findViewById<Button>(R.id.subBtn).background.alpha = 50
                                    findViewById<TextView>(R.id.jszgText).text = "审核通过"
                                    findViewById<TextView>(R.id.jszgsText).text = ""
                                }else if(authInfo.stat == 2){
                                    findViewById<Button>(R.id.subBtn).isEnabled = false
                                    findViewById<Button>(R.id.subBtn).background.alpha = 50
                                    findViewById<TextView>(R.id.jszgText).text = "正在审核中"
                                    findViewById<TextView>(R.id.jszgsText).text = ""
                                }else if(authInfo.stat == 3){
                                    findViewById<TextView>(R.id.jszgText).text = "审核不通过"
                                    findViewById<TextView>(R.id.jszgsText).text = authInfo.status
                                }
                            }
                        }
                    }else if(res == null || res.statusCode() != 404L){
                        runOnUiThread {
                            showToast(conts)
                        }
                    }
                }catch(ex:java.lang.Exception){
                    Log.e("ruis-" + TAG, "getAuthuInfo err", ex)
                }
            }

        })
    }

    /**
     * Only the picker request code is handled; a cancelled picker returns null data and is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d("ruis-" + TAG, "onActivityResult requestCode:"+requestCode+"，resultCode:"+resultCode)
        if(requestCode == SELECTIMAGE_AUTHT){
            if(data == null){
                return
            }

            // Errors from resolving the picked URI are swallowed here, although selectAuthtImage
            // already reports its own query failures.
            try {
                val uri = data.data
                if(uri != null){
                    selectAuthtImage(uri)
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Accepts only document URIs from the media documents provider and turns them into a file path
     * through a MediaStore query; any other authority returns without a message.
     */
    private fun selectAuthtImage(uri: Uri){
        Log.d("ruis-" + "MineInfoActivity", "selectImage get:"+uri)
        var vFile: File? = null
        if(!DocumentsContract.isDocumentUri(this, uri)){
            showToast("未找到文件")
            return
        }

        Log.d("ruis-" + TAG, "selectImage get:"+uri.authority)
        if("com.android.providers.media.documents" != uri.authority){
            return
        }
        val docId: String = DocumentsContract.getDocumentId(uri)
        Log.d("ruis-" + TAG, "docId:"+ docId)
        // A media document id has the form "image:42", which splits into ["image", "42"]; the
        // second part is the row _ID queried below.
        val split = docId.split(":").toTypedArray()

        // split[0] always exists, so checking it before the size cannot fail; an id without a
        // colon fails the size test and shows the "not an image" toast.
        if("image" == split[0] && split.size >= 2){
            var cursor: Cursor? = null
            try {
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + "=?", arrayOf(split[1]), null)
                if(cursor != null && cursor.moveToFirst()){
                    // Builds a comma-separated list of the cursor's column names for the debug
                    // log, such as "cursor clums:_id,_data".
                    var clums:String = "cursor clums:"
                    var first = true
                    cursor.columnNames.forEach {
                        if(first){
                            first = false
                            clums += it
                        } else {
                            clums += ","+ it
                        }
                    }
                    Log.d("ruis-" + "MineInfoActivity", clums)

                    // The Video constant names the same shared DATA column that the Images table
                    // has, so it reads the image file's path.
                    val vdata = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))
                    if(vdata == null){
                       // A null path is turned into an exception so that it takes the same
                       // close-and-toast path as a failed query.
                       throw Exception()
                    }

                    vFile = File(vdata)
                }else{
                    Log.d("ruis-" + TAG, "cursor no move")
                }
            }catch (se: Exception){
                Log.e("ruis-" + TAG, "contentResolver err", se)
                // The cursor is closed on both the error path and the normal path just below, and
                // it is never used after either close.
                cursor?.close()
                showToast("获取图片信息失败")
                return
            }
            cursor?.close()

            // If no row matched or the path no longer exists on disk, the previous jszgImgFile is
            // kept and no message is shown.
            if(vFile == null || !vFile.exists()){
                Log.d("ruis-" + TAG, "vFile not exists:"+uri)
                return
            }

            Log.d("ruis-" + TAG, "vFile exists:"+vFile.absolutePath)
            Glide.with(this).load(vFile).into(findViewById<ImageView>(R.id.jszgImg))
            // Assigned only after the preview is started, so jszgImgFile always refers to the
            // image currently shown in jszgImg.
            jszgImgFile = vFile
        }else{
            showToast("不是图片")
        }
    }
}
