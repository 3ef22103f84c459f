/*
 * Logs a user in and out for tests in any file, and drives LoginActivity through SMS-code login,
 * password login and form validation. logIn makes a new stub account from a random phone number,
 * stores it as the app's user and waits for the user info to load; logOut replaces the user with a
 * blank one. LoginTest runs each test inside login(), which builds the activity and always tears
 * it down, even when an assertion fails. Form errors and server answers are both checked through
 * the latest toast.
 */
package com.raltelin.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.raltelin.app.activity.LoginActivity
import com.raltelin.app.utils.ruisUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/** A fresh stub account made by SMS code (the stub's state is shared by all tests), kept as the app's user. */
fun logIn(): String {
    // 10000000 plus a number below 90000000 is always 8 digits, so 139 + 10000005 gives the
    // 11-digit 13910000005; a random number keeps accounts apart on the shared stub.
    val phone = "139" + (10000000 + Random.nextInt(90000000))
    // Sending comes first so the stub holds a code for api.code(phone) to return.
    post("/app/lg/send", """{"phone":"$phone"}""")
    val r = JSON.parseObject(post("/app/lg/lg1reg", """{"phone":"$phone","code":"${AppTest.api.code(phone)}"}"""))
    ruisUtils.dbMainUser.login(r.getString("uid"), r.getString("name"), r.getString("token"))
    // The user info arrives asynchronously, hence the wait that follows.
    ruisUtils.getUserInfo()
    AppTest.waitFor { RuisApplication.getInstance().userInfo != null }
    return phone
}

/** No user: the core keeps the last user across tests, so a blank one (a token the stub doesn't know) replaces it. */
fun logOut() {
    ruisUtils.dbMainUser.login("", "", "")
    RuisApplication.getInstance().userInfo = null
}

/**
 * Only inputStream is read, so a status of 400 or more throws and fails the caller.
 */
private fun post(path: String, body: String): String {
    val c = URL(AppTest.api.url() + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(body.toByteArray()) }
    return c.inputStream.use { String(it.readBytes()) }
}

/**
 * Null until some toast has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

class LoginTest : AppTest() {
    private lateinit var ctl: ActivityController<LoginActivity>
    private fun <T : View> v(id: Int): T = ctl.get().findViewById(id)
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun click(id: Int) { v<View>(id).performClick() }

    private fun login(body: () -> Unit) {
        ctl = Robolectric.buildActivity(LoginActivity::class.java).setup()
        try { body() } finally { ctl.pause().stop().destroy() }
    }

    @Test
    fun codeLoginSendsCodeCountsDownAndCloses() = login {
        // Uses a 137 prefix with a random suffix, so each run registers a new number.
        val phone = "137" + (10000000 + Random.nextInt(90000000))
        type(R.id.phoneEdit, phone)
        click(R.id.codeBtn)
        waitFor { toast() == "发送短信成功" }
        // While the countdown runs, the button stays disabled.
        assertFalse(v<View>(R.id.codeBtn).isEnabled)
        waitFor { v<TextView>(R.id.codeBtn).text.startsWith("请") }
        // 58 to 60 seconds are all accepted, since some time may pass before the text is read.
        assertTrue(v<TextView>(R.id.codeBtn).text.toString().matches(Regex("请(60|59|58)秒后重试")))
        type(R.id.codeEdit, api.code(phone))
        click(R.id.nextBtn)
        waitFor { ctl.get().isFinishing }
        // A new account's name is its phone number.
        assertEquals(phone, RuisApplication.getInstance().userInfo.name)
    }

    @Test
    fun passwordLoginShowsErrorThenCloses() = login {
        // gotoText switches to the user name and password form.
        click(R.id.gotoText)
        assertEquals(View.VISIBLE, v<View>(R.id.passLyt).visibility)
        type(R.id.nameEdit, "user01"); type(R.id.passEdit, "wrong")
        click(R.id.nextBtn)
        waitFor { toast() == "用户名或密码错误" }
        assertFalse(ctl.get().isFinishing)
        // A failed login keeps the activity open and stores no user.
        assertNull(RuisApplication.getInstance().userInfo)
        type(R.id.passEdit, "pass123")
        click(R.id.nextBtn)
        waitFor { ctl.get().isFinishing }
        assertEquals("学习达人", RuisApplication.getInstance().userInfo.nick)
    }

    @Test
    fun formChecks() = login {
        // Order matters: each step fills the field the step before complained about, so the next
        // check is reached.
        click(R.id.codeBtn); assertEquals("请输入手机号", toast())
        // An 11-digit number starting 12 is refused as badly formed.
        type(R.id.phoneEdit, "12345678901"); click(R.id.codeBtn); assertEquals("手机号格式错误", toast())
        type(R.id.phoneEdit, "13712345678"); click(R.id.nextBtn); assertEquals("请输入验证码", toast())
        // A well-formed but wrong code goes to the stub and is refused.
        type(R.id.codeEdit, "000000"); click(R.id.nextBtn)
        waitFor { toast() == "验证码错误" }
        click(R.id.gotoText)
        click(R.id.nextBtn); assertEquals("请输入用户名", toast())
        type(R.id.nameEdit, "user01"); click(R.id.nextBtn); assertEquals("请输入密码", toast())
        assertFalse(ctl.get().isFinishing)
    }
}
