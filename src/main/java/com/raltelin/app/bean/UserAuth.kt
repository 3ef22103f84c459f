/*
 * fastjson mapping of one authentication record, with capitalized keys bound by @JSONField.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

/**
 * {"Id":1,"Uid":"5yKzgT3W","Types":"teacher","Status":"ok","Relname":"张三","Numbers":"10000000000","Stat":1,"Imgn":0}
 */
class UserAuth {
    /**
     * The sample sends a number, but it is declared String.
     */
    @JSONField(name = "Id")
    var id: String? = null

    @JSONField(name = "Uid")
    var uid: String? = null

    @JSONField(name = "Types")
    var types: String? = null

    @JSONField(name = "Status")
    var status: String? = null

    @JSONField(name = "Relname")
    var relname: String? = null

    @JSONField(name = "Numbers")
    var numbers: String? = null

    /**
     * An Int code kept next to the textual Status; both appear in the sample.
     */
    @JSONField(name = "Stat")
    var stat: Int? = null

    @JSONField(name = "Imgn")
    var imgn: Int? = null
}
