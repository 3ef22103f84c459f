/*
 * Drives a login screen with two modes, phone plus SMS code or name plus password, switched by
 * showing one input group and hiding the other. The code request and either login post a JSON body
 * asynchronously to the API host. A single reqting flag lets only one of those requests be in
 * flight at a time. A successful login stores uid, name and token through dbMainUser and then
 * calls ruisUtils.getUserInfo; the screen closes only when a LoginEvent arrives and the
 * application already holds userInfo.
 */
package com.raltelin.app.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity
import com.raltelin.app.bean.LoginInfo
import com.raltelin.app.event.LoginEvent
import com.raltelin.app.utils.ruisUtils

import prisazo.GoRunner
import prisazo.Prisazo
import prisazo.HttpCallback
import prisazo.Response

import org.apache.commons.lang3.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : RuisActivity() {
    private val TAG = javaClass.simpleName
    /**
     * The cast is nullable and loginFun calls it with a safe call, so if the service lookup yields
     * null the keyboard is simply left alone.
     */
    private val imm by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? }
    private val handler = Handler()
    /**
     * These views resolve lazily on first access, which happens only after setContentView in
     * onCreate; touching any of them earlier would find no view for the non-null type.
     */
    private val backBtn: ImageView by lazy { findViewById(R.id.backBtn) }
    private val codeBtn: TextView by lazy { findViewById(R.id.codeBtn) }
    private val nextBtn: View by lazy { findViewById(R.id.nextBtn) }
    private val phoneEdit: EditText by lazy { findViewById(R.id.phoneEdit) }
    private val codeEdit: EditText by lazy { findViewById(R.id.codeEdit) }
    private val nameEdit: EditText by lazy { findViewById(R.id.nameEdit) }
    private val passEdit: EditText by lazy { findViewById(R.id.passEdit) }
    private val gotoText: TextView by lazy { findViewById(R.id.gotoText) }
    private val codeLyt: View by lazy { findViewById(R.id.codeLyt) }
    private val passLyt: View by lazy { findViewById(R.id.passLyt) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Registration here is paired with unregister in onDestroy, so LoginEvents reach this
        // screen only while it exists.
        EventBus.getDefault().register(this)

        backBtn.setOnClickListener {
            finish()
        }

        codeBtn.setOnClickListener {
            sendCode()
        }

        nextBtn.setOnClickListener {
            loginFun()
        }
        // Returning true consumes every editor action, but only the Done action submits; the
        // password field below behaves the same way.
        codeEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
                loginFun()
            true
        }
        passEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
                loginFun()
            true
        }
        gotoText.setOnClickListener {
            // loginFun reads this same passLyt visibility, so the toggle also decides which
            // endpoint the next submit uses. The link text is swapped so it always names the mode
            // not currently shown.
            if (passLyt.visibility == View.GONE) {
                codeLyt.visibility = View.GONE
                passLyt.visibility = View.VISIBLE
                gotoText.text = "验证码登录 >"
            } else {
                codeLyt.visibility = View.VISIBLE
                passLyt.visibility = View.GONE
                gotoText.text = "用户名密码登录 >"
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Set just before each of the three requests and cleared at the start of every callback,
     * including ok with a null response. While it is true, further taps on the code or login
     * buttons return with no feedback.
     */
    var reqting = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(e: LoginEvent) {
        // Neither login callback calls finish itself, so this check is the only path that closes
        // the screen after a login.
        if (RuisApplication.instance.userInfo != null)
            finish()
    }

    /**
     * Disables the code button and dims its background, then counts down on a thread started
     * through Prisazo.newThread. The UI thread restores the button afterwards.
     */
    fun timeOutBtn() {
        codeBtn.isEnabled = false
        codeBtn.background.alpha = 50
        Prisazo.newThread(object : GoRunner {
            override fun run() {
                var  secs = 60
                // With secs at 60, the first pass shows 60 and leaves 59. The pass that shows 1
                // leaves 0 and breaks, so the labels run from 60 down to 1 about a second apart.
                // If isRun() turns false earlier the loop also ends, and the button is restored
                // either way.
                while (isRun()){
                    val s = secs--
                    runOnUiThread{codeBtn.text = "请${s}秒后重试"}
                    Thread.sleep(1000)
                    if (secs == 0) break
                }
                runOnUiThread{
                    // Any exception thrown while restoring the button is swallowed.
                    try {
                        codeBtn.isEnabled = true
                        codeBtn.background.alpha = 255
                        codeBtn.text = "获取验证码"
                    } catch (e: Exception) {}
                }
            }
        })
    }

    /**
     * Checks the phone field for blankness and then against ruisUtils.RegPhone before posting it.
     * The countdown starts only after a 200 reply, so a failed send leaves the button usable right
     * away.
     */
    private fun sendCode() {
        val phone = phoneEdit.text
        if (StringUtils.isBlank(phone)) {
            showToast("请输入手机号")
            return
        }
        if (!ruisUtils.RegPhone.matches(phone)) {
            showToast("手机号格式错误")
            return
        }
        if (reqting) return
        reqting = true

        // Focus moves to the code field as soon as the request starts, before any reply arrives.
        codeEdit?.requestFocus()

        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/lg/send")
            .doJsonsAsyn(JSON.toJSONBytes(mapOf("phone" to phone)), object : HttpCallback {
                override fun err(errs: Exception?) {
                    reqting = false
                    Log.e("ruis-LoginActivity", "post HttpCallback.err", errs)
                    runOnUiThread {
                        showToast("操作失败，请检查网络!")
                    }
                }

                override fun ok(res: Response?) {
                    try {
                        reqting = false
                        // A null response or null body ends the callback silently, with no toast.
                        val rbts = res?.bodyReadAlls() ?: return
                        if (res.statusCode() != 200L) {
                            Log.e("ruis-LoginActivity", "post HttpCallback.stat:${res.statusCode()},conts:${rbts}")
                            runOnUiThread {
                                // For any status other than 200, the raw response body is shown to
                                // the user as the toast text.
                                showToast(rbts)
                            }
                            return
                        }
                        runOnUiThread {
                            timeOutBtn()
                            showToast("发送短信成功")
                        }
                    } catch (e: Exception) {
                        Log.e("ruis-LoginActivity", "post err", e)
                        runOnUiThread {
                            showToast("发送失败，请检查网络")
                        }
                    }
                }
            })
    }

    /**
     * Hides the soft keyboard if the window has a decor view, then picks the flow. A hidden
     * password group means code login; any other visibility means password login.
     */
    private fun loginFun() {
        var view = window?.peekDecorView()
        if (view != null) imm?.hideSoftInputFromWindow(view.windowToken, 0) //强制隐藏键盘

        if (passLyt.visibility == View.GONE)
            login1RegFun()
        else
            loginPassFun()
    }

    /**
     * Phone and code are checked only for blankness here, with no RegPhone pattern check as in
     * sendCode. The submit button stays disabled until a callback re-enables it.
     */
    private fun login1RegFun() {
        val phone = phoneEdit.text
        val code = codeEdit.text

        if (StringUtils.isBlank(phone)) {
            showToast("请输入手机号")
            return
        }
        if (StringUtils.isBlank(code)) {
            showToast("请输入验证码")
            return
        }
        if (reqting) return
        reqting = true

        nextBtn.isEnabled = false
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/lg/lg1reg")
            .doJsonsAsyn(
                JSON.toJSONBytes(
                    mapOf(
                        "phone" to phone,
                        "code" to code
                    )
                ),
                object : HttpCallback {
                    override fun err(errs: Exception?) {
                        reqting = false
                        Log.e("ruis-LoginActivity", "post HttpCallback.err", errs)
                        runOnUiThread {
                            nextBtn.isEnabled = true
                            showToast("操作失败，请检查网络!")
                        }
                    }

                    override fun ok(res: Response?) {
                        try {
                            reqting = false
                            // The button is re-enabled before the body is read, so every path
                            // leaves it usable.
                            runOnUiThread { nextBtn.isEnabled = true }
                            val rbts = res?.bodyReadAlls() ?: return
                            if (res.statusCode() != 200L) {
                                runOnUiThread { showToast(rbts) }
                                return
                            }
                            // A body that parses to null, or that lacks a non-blank uid, name or
                            // token, is dropped without a message; the button has already been
                            // re-enabled above.
                            val loginRes = JSON.parseObject(rbts, LoginInfo::class.java)
                            if ( (loginRes == null) || StringUtils.isBlank(loginRes.uid) || StringUtils.isBlank(loginRes.name) || StringUtils.isBlank(loginRes.token)) {
                                return
                            }
                            // User info is fetched only when dbMainUser.login returns a count
                            // above zero; otherwise the callback ends quietly.
                            if (ruisUtils.dbMainUser.login(loginRes.uid, loginRes.name, loginRes.token) > 0) {
                                ruisUtils.getUserInfo()
                            }
                        } catch (e: Exception) {
                            Log.e("ruis-LoginActivity", "post err", e)
                            runOnUiThread {
                                showToast("操作失败，请检查网络")
                            }
                        }
                    }
                })
    }

    /**
     * Same sequence as login1RegFun: blank checks, the shared reqting guard, and a disabled button
     * while the request runs. Only the endpoint and the name and pass fields differ.
     */
    private fun loginPassFun() {
        val name = nameEdit.text
        val pass = passEdit.text
        if (StringUtils.isBlank(name)) {
            showToast("请输入用户名")
            return
        }
        if (StringUtils.isBlank(pass)) {
            showToast("请输入密码")
            return
        }
        if (reqting) return
        reqting = true
        nextBtn.isEnabled = false
        Prisazo.newHttpApi(ruisUtils.ApiHost + "/app/lg/login")
            .doJsonsAsyn(
                JSON.toJSONBytes(
                    mapOf(
                        "name" to name,
                        "pass" to pass
                    )
                ),
                object : HttpCallback {
                    override fun err(errs: Exception?) {
                        reqting = false
                        Log.e("ruis-LoginActivity", "post HttpCallback.err", errs)
                        runOnUiThread {
                            nextBtn.isEnabled = true
                            showToast("操作失败，请检查网络!")
                        }
                    }

                    override fun ok(res: Response?) {
                        try {
                            reqting = false
                            // Re-enabling the button first means every later return path leaves it
                            // usable.
                            runOnUiThread { nextBtn.isEnabled = true }
                            val rbts = res?.bodyReadAlls() ?: return
                            if (res.statusCode() != 200L) {
                                runOnUiThread { showToast(rbts) }
                                return
                            }
                            val loginRes = JSON.parseObject(rbts, LoginInfo::class.java)
                            if ( (loginRes == null) || StringUtils.isBlank(loginRes.uid) || StringUtils.isBlank(loginRes.name) || StringUtils.isBlank(loginRes.token)) {
                                return
                            }

                            if (ruisUtils.dbMainUser.login(loginRes.uid, loginRes.name, loginRes.token) > 0) {
                                ruisUtils.getUserInfo()
                            }
                        } catch (e: Exception) {
                            Log.e("ruis-LoginActivity", "post err", e)
                            runOnUiThread {
                                showToast("操作失败，请检查网络")
                            }
                        }
                    }
                })
    }
}
