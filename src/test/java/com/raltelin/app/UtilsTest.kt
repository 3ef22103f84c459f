/*
 * Checks the Prisazo core's stored user and kept values, plus two helpers: ioUtils.getFileSize's
 * size text and ruisUtils.md5, with empty, ASCII and non-ASCII input. The first test logs in,
 * stores a later login with another token, and expects the next user-info request to carry that
 * later token.
 */
package com.raltelin.app

import com.raltelin.app.utils.ioUtils
import com.raltelin.app.utils.ruisUtils
import org.junit.Assert.*
import org.junit.Test
import prisazo.Prisazo

/** The core's user and kept values; ioUtils sizes and ruisUtils.md5. */
class UtilsTest : AppTest() {
    @Test
    fun requestsCarryTheLastLoginsToken() {
        val me = ProfileTest.login()   // the stored user's token made /app/lg/info answer for that user
        assertTrue(me.login)
        assertTrue(ruisUtils.dbMainUser.login("u0", "other", "unknown-token") > 0)
        ruisUtils.getUserInfo()
        // The user info becomes null because the server does not accept the later token.
        waitFor { RuisApplication.getInstance().userInfo == null }   // the later login's token was sent
    }

    @Test
    fun paramsKeepValues() {
        assertNull(Prisazo.dataGetParam("t3-none"))
        // A second set of the same key replaces the value.
        assertTrue(Prisazo.dataSetParam("t3-k", "一".toByteArray(), Prisazo.TYPE_PARAM_DEFAULT, "t3"))
        assertEquals("一", String(Prisazo.dataGetParam("t3-k").value))
        Prisazo.dataSetParam("t3-k", "二".toByteArray(), Prisazo.TYPE_PARAM_DEFAULT, "t3")
        assertEquals("二", String(Prisazo.dataGetParam("t3-k").value))
        assertEquals(Prisazo.getGoAppXid(), Prisazo.getGoAppXid())
    }

    @Test
    fun fileSizes() {
        val kb = 1024L; val mb = kb * kb; val gb = mb * kb
        // Sizes below 1, including null, give 0K, and up to 1023 they show as whole bytes. From
        // 1024 on they show with two decimals in the unit below the next 1024 step, with G as the
        // top unit, so 10240 G stays in G. For example, 1029/1024 ≈ 1.0049 gives 1.00K, 1030/1024
        // ≈ 1.0059 gives 1.01K, and mb-1 rounds up to 1024.00K yet stays in K.
        val cases = listOf(null to "0K", 0L to "0K", -5L to "0K", 1L to "1B", 1023L to "1023B", kb to "1.00K",
            1029L to "1.00K", 1030L to "1.01K", mb - 1 to "1024.00K", mb to "1.00M", 3 * mb / 2 to "1.50M",
            gb - 1 to "1024.00M", gb to "1.00G", 5 * gb + gb / 2 to "5.50G", 10240 * gb to "10240.00G")
        for ((n, s) in cases) assertEquals("$n", s, ioUtils.getFileSize(n))
    }

    @Test
    fun md5() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ruisUtils.md5(""))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ruisUtils.md5("abc"))
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", ruisUtils.md5("中文"))
    }
}
