/*
 * fastjson mapping of the user's profile. The hyphenated keys auth-teacher and auth-user need
 * @JSONField because they cannot be Kotlin names. Name and remark fields sit in the nested Info.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class MeUserInfos {
    /**
     * {"Info":{"Uid":"a1b2c3d4","Name":"user01","RelName":"示例用户","Remark":"学如逆水行舟、不进则退"},"auth-teacher":2,"auth-user":0,"birth":"2014-12-05","card":0,"grade":"小学"}
     */

    var info: Info? = null

    /**
     * Integer code; the sample has 2 here and 0 for auth-user.
     */
    @JSONField(name = "auth-teacher")
    var authTeacher: Int? = null

    @JSONField(name = "auth-user")
    var authUser: Int? = null

    var birth: String? = null
    var card: Int? = null
    var grade: String? = null

    class Info {
        /**
         * Uid : a1b2c3d4
         * Name : user01
         * RelName : 示例用户
         * Remark : 学如逆水行舟、不进则退
         */

        @JSONField(name = "Uid")
        var uid: String? = null

        @JSONField(name = "Name")
        var name: String? = null

        @JSONField(name = "RelName")
        var relName: String? = null

        @JSONField(name = "Remark")
        var remark: String? = null
    }
}
