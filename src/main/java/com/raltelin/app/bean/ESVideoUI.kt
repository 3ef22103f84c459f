/*
 * fastjson mapping for one video item whose capitalized JSON keys are bound by @JSONField. In the
 * sample the counts arrive as quoted strings but are declared Long, so the parser converts them.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class ESVideoUI{
    /**
     * {"Downs":"376","Id":"G8qnXOY0","Img":"cover/2022/04/26/1650964496296IbtyCueO.jpg","Plays":"1018","Title":"《Python高校教师试讲必备48学时》（8）","Types":"video","Zans":"467"}
     */
    @JSONField(name = "Downs")
    var downs: Long? = null

    @JSONField(name = "Id")
    var id: String? = null

    /**
     * In the sample this is a relative path, not a full URL.
     */
    @JSONField(name = "Img")
    var img: String? = null

    @JSONField(name = "Plays")
    var plays: Long? = null

    @JSONField(name = "Title")
    var title: String? = null

    @JSONField(name = "Types")
    var types: String? = null

    @JSONField(name = "Zans")
    var zans: Long? = null
}
