/*
 * Robolectric tests that drive the profile screen (MineInfoActivity) and the single-field editor
 * (MineInfosActivity) against the HTTP server at api.url(), checking shown values, saved values,
 * length limits and the toast texts of refused requests. The companion's login() and post() are
 * also used by other test classes. login() waits until RuisApplication holds the new account's
 * UserInfo, and post() sends a JSON body through the Prisazo core, whose answers the tests expect
 * to come as the logged-in user. Each test opens activities with start(), passing string extras
 * such as typ and value, then polls with waitFor because answers arrive on other threads.
 * pickImage and confirm act in place of the system picker and the dialog's button, so each must
 * run right after the click that opened them.
 */
package com.raltelin.app

import android.app.Activity
import android.content.*
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.raltelin.app.activity.MineInfoActivity
import com.raltelin.app.activity.MineInfosActivity
import com.raltelin.app.activity.TicleActivity
import com.raltelin.app.bean.UIParam
import com.raltelin.app.bean.UserInfo
import com.raltelin.app.ui.widget.SettingItemView
import com.raltelin.app.utils.ruisUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prisazo.HttpCallback
import prisazo.Prisazo
import prisazo.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference

/** Profile, editing a field, their limits and error answers. */
class ProfileTest : AppTest() {
    companion object {
        /** POSTs a JSON body through the core; returns status and body. */
        fun post(path: String, body: Map<String, Any?>): Pair<Long, String> {
            // The callback runs on another thread, so the answer is handed over through an
            // AtomicReference. It stays null until ok or err has run, which is the condition
            // waitFor polls.
            val r = AtomicReference<Pair<Long, String>>()
            Prisazo.newHttpApi(api.url() + path).doJsonsAsyn(JSON.toJSONBytes(body), object : HttpCallback {
                // A transport failure is reported as status -1 with the exception text, a value no
                // HTTP status can take, so callers can tell it apart from an error answer.
                override fun ok(res: Response) = r.set(res.statusCode() to res.bodyReadAlls())
                override fun err(e: Exception) = r.set(-1L to e.toString())
            })
            waitFor { r.get() != null }
            return r.get()
        }

        /** A fresh stub user, kept as the app's user (LoginTest.kt), its info loaded. */
        fun login(): UserInfo = logIn().let { p -> waitFor { RuisApplication.getInstance().userInfo?.name == p }; RuisApplication.getInstance().userInfo }
    }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     * An activity that finishes itself during onCreate is still returned, which lets tests assert
     * isFinishing.
     */
    private inline fun <reified A : Activity> start(vararg extras: Pair<String, String>): A =
        Robolectric.buildActivity(A::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Reads the value column of a settings row: the contsText view inside the view with this id.
     */
    private fun conts(a: Activity, id: Int) = a.findViewById<View>(id).findViewById<TextView>(R.id.contsText).text.toString()
    /**
     * For a SettingItemView the click goes to its itemLyt child; any other view is clicked
     * directly.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).let { (if (it is SettingItemView) it.findViewById(R.id.itemLyt) else it).performClick() }
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /** Taps 确定 in the dialog just shown. */
    private fun confirm() {
        // Runs the main looper's pending tasks first, so the dialog opened by the preceding click
        // exists. The latest toast serves as the failure message, which explains the case where a
        // toast was shown instead of the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast(), clickText(ShadowDialog.getLatestDialog().window!!.decorView, "确定"))
    }
    /**
     * Depth-first search of the view tree. It clicks the first TextView whose text equals s and
     * returns performClick's result, which is true when a click listener ran. It returns false
     * when no view matches, and any() stops at the first hit.
     */
    private fun clickText(v: View, s: String): Boolean =
        if (v is TextView && v.text.toString() == s) v.performClick()
        else v is ViewGroup && (0 until v.childCount).any { clickText(v.getChildAt(it), s) }

    /** The user picks a PNG in the system picker the activity started (a media document). */
    private fun pickImage(a: Activity) {
        val app = RuntimeEnvironment.getApplication()
        // The file in filesDir plays the picked image; the resolver registered below reports its
        // path in the _data column.
        val png = File(app.filesDir, "pick.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0)) }
        // Registers a provider with the media documents authority and the DocumentsContract
        // provider intent filter, so the Uri returned below counts as a document Uri.
        val cn = ComponentName(app.packageName, "MediaDocs")
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            packageName = cn.packageName; name = cn.className; authority = "com.android.providers.media.documents" })
        shadowOf(app.packageManager).addIntentFilterForProvider(cn, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // Every query on the media authority, whatever its arguments, answers one row whose id 42
        // matches the image:42 document id sent below.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, sa: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_id", "_data")).apply { addRow(arrayOf<Any>(42, png.path)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, sa: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, sa: Array<String>?) = 0
        })
        // The click before this call must have made the activity call startActivityForResult with
        // ACTION_GET_CONTENT; otherwise pick is null or the action assertion fails.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Delivers RESULT_OK with a media document Uri to the activity's onActivityResult, as the
        // picker would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")))
    }

    @Test
    fun profile() {
        val me = login()
        // The real name is set on the server before the screen opens, so the screen can show 李四
        // only by loading it from there; that is why it is awaited rather than asserted at once.
        post("/app/user/upinfos", mapOf("typ" to "RELNAME", "value" to "李四"))
        // With yiqing set, the card button is expected to be visible further down.
        RuisApplication.getInstance().uiParam = UIParam().apply { yiqing = true }
        val a = start<MineInfoActivity>()
        // Nick and phone are asserted without waiting, so the screen takes them from the UserInfo
        // the app already holds; the phone row shows the login name.
        assertEquals(me.nick, conts(a, R.id.setItNick))
        assertEquals(me.name, conts(a, R.id.setItPhone))
        waitFor { conts(a, R.id.setItName) == "李四" }
        // A fresh account has submitted neither auth.
        assertEquals("未认证", conts(a, R.id.setItAutht))
        assertEquals("未认证", conts(a, R.id.setItAuthu))
        // avatar
        click(a, R.id.profileImg)
        pickImage(a)
        // The upload is expected to change avat on the same UserInfo object that login() returned,
        // to a server file named from avatar- plus the uid.
        waitFor { me.avat!!.startsWith(api.url() + "/f/avatar-" + me.uid) }
        assertEquals("点击头像更改", a.findViewById<TextView>(R.id.profileText).text.toString())
        // birthday: the picker's default day, saved and shown again
        click(a, R.id.setItBirth)
        // Confirms the date picker without changing its date.
        confirm()
        // Expected default: year 2000, day 1 and the current month, in yyyy-MM-dd form. A run in
        // March, for example, expects 2000-03-01.
        val day = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { set(Calendar.YEAR, 2000); set(Calendar.DAY_OF_MONTH, 1) }.time)
        waitFor { conts(a, R.id.setItBirth) == day }
        // card
        val card = a.findViewById<Button>(R.id.cardBtn)
        assertEquals(View.VISIBLE, card.visibility)
        card.performClick()
        // A claimed card relabels the button 已领取 and disables it, so the card can't be claimed a
        // second time.
        waitFor { card.text.toString() == "已领取" }
        assertFalse(card.isEnabled)
        // Without a user, the screen finishes itself as soon as it starts.
        RuisApplication.getInstance().userInfo = null
        assertTrue(start<MineInfoActivity>().isFinishing)
    }

    @Test
    fun editFields() {
        login()
        // NICK is opened without a value extra. The fields below get value=old, which must prefill
        // their edit box.
        val nick = start<MineInfosActivity>("typ" to "NICK")
        type(nick, R.id.nickEdit, "新昵称")
        click(nick, R.id.subBtn)
        // The editor finishes only after a successful save, and the new nick is then in the app's
        // UserInfo.
        waitFor { nick.isFinishing }
        assertEquals("新昵称", RuisApplication.getInstance().userInfo.nick)
        // RELNAME and REMARK are checked on the server through /app/user/info, not in the app's
        // UserInfo.
        for ((typ, id) in listOf("RELNAME" to R.id.relNameEdit, "REMARK" to R.id.remarkEdit)) {
            val a = start<MineInfosActivity>("typ" to typ, "value" to "old")
            assertEquals("old", a.findViewById<EditText>(id).text.toString())
            // "$typ!" gives RELNAME! and REMARK!, the values asserted after the loop.
            type(a, id, "$typ!")
            click(a, R.id.subBtn)
            waitFor { a.isFinishing }
        }
        val info = JSON.parseObject(post("/app/user/info", mapOf()).second).getJSONObject("info")
        assertEquals("RELNAME!", info.getString("RelName"))
        assertEquals("REMARK!", info.getString("Remark"))
        // teacher auth: name, number, photo, confirm; then shown as under review
        val t = start<MineInfosActivity>("typ" to "AUTHT")
        // Filling the form waits until subBtn is enabled; lengthLimits waits the same way for
        // AUTHT.
        waitFor { t.findViewById<Button>(R.id.subBtn).isEnabled }
        type(t, R.id.relName2Edit, "王老师")
        type(t, R.id.numb2Edit, "T2024")
        click(t, R.id.jszgImg)
        pickImage(t)
        click(t, R.id.subBtn)
        // Submitting the teacher auth asks for confirmation in a dialog first.
        confirm()
        waitFor { t.isFinishing }
        val t2 = start<MineInfosActivity>("typ" to "AUTHT")
        // Reopening must show the pending review: the status text, the submitted name in its
        // field, and a disabled submit button.
        waitFor { t2.findViewById<TextView>(R.id.jszgText).text.toString() == "正在审核中" }
        assertEquals("王老师", t2.findViewById<EditText>(R.id.relName2Edit).text.toString())
        assertFalse(t2.findViewById<Button>(R.id.subBtn).isEnabled)
        // An unknown typ makes the editor finish at once.
        assertTrue(start<MineInfosActivity>("typ" to "OTHER").isFinishing)
    }

    @Test
    fun lengthLimits() {
        login()
        // Opens the editor for typ, fills each (view id, text) pair and taps submit. Toasts are
        // reset first, so the latest toast comes from this submit. It doesn't wait; callers either
        // read the toast or wait for finishing.
        fun submit(typ: String, vararg f: Pair<Int, String>): MineInfosActivity {
            val a = start<MineInfosActivity>("typ" to typ)
            if (typ == "AUTHT") waitFor { a.findViewById<Button>(R.id.subBtn).isEnabled }
            f.forEach { type(a, it.first, it.second) }
            ShadowToast.reset()
            click(a, R.id.subBtn)
            return a
        }
        // The toast is read right after the click, so an over-long value must be refused without
        // waiting for a server answer, and the editor stays open.
        for ((typ, id, max) in listOf(Triple("NICK", R.id.nickEdit, 20), Triple("RELNAME", R.id.relNameEdit, 50), Triple("REMARK", R.id.remarkEdit, 200))) {
            val over = submit(typ, id to "a".repeat(max + 1))
            assertEquals(typ, "格式错误", ShadowToast.getTextOfLatestToast())
            assertFalse(over.isFinishing)
            // Two spaces on each side give max+4 typed characters, and only the trimmed max must
            // count. For NICK, 24 characters are typed and 20 are kept and accepted.
            val at = submit(typ, id to "  " + "b".repeat(max) + "  ")   // trimmed before counting
            waitFor { at.isFinishing }
        }
        // The last accepted nick is the 20 b's without the surrounding spaces.
        assertEquals("b".repeat(20), RuisApplication.getInstance().userInfo.nick)
        // Name 20 and number 30 pass the length checks and then fail on the missing photo. A name
        // of 21 or a number of 31 gives 格式错误, which shows that length is checked before the photo.
        for ((name, numb, toast) in listOf(Triple(20, 30, "请选择证件照"), Triple(21, 30, "格式错误"), Triple(20, 31, "格式错误"))) {
            submit("AUTHT", R.id.relName2Edit to "n".repeat(name), R.id.numb2Edit to "1".repeat(numb))
            assertEquals("$name/$numb", toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun errorAnswersShownAsText() {
        // Stores a login whose token the server is expected not to accept. Meanwhile the app's
        // UserInfo claims a logged-in user, so the screens go ahead and send requests.
        ruisUtils.dbMainUser.login("u0", "gone", "expired-token")
        RuisApplication.getInstance().userInfo = UserInfo().apply { login = true; uid = "u0"; nick = "旧" }
        val nick = start<MineInfosActivity>("typ" to "NICK")
        type(nick, R.id.nickEdit, "新")
        click(nick, R.id.subBtn)
        // The server's refusal text reaches the user as a toast, and the editor stays open.
        waitFor { ShadowToast.getTextOfLatestToast() == "请先登录" }
        assertFalse(nick.isFinishing)
        start<MineInfoActivity>()
        waitFor { ShadowToast.getTextOfLatestToast() == "获取资料失败" }
        // An unknown aid: the toast carries the server's answer text.
        start<TicleActivity>("aid" to "nope")
        waitFor { ShadowToast.getTextOfLatestToast() == "文章不存在" }
    }
}
