/*
 * Maps JSON objects with capitalized keys such as Id and Title onto nullable video properties
 * through fastjson JSONField names, while the nested Page holds a page number, a total and a list
 * of these items.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class YdtVideoUI {
    @JSONField(name = "Id")
    var id: Long? = null

    @JSONField(name = "Title")
    var title: String? = null

    @JSONField(name = "Titles")
    var titles: String? = null

    @JSONField(name = "Imgs")
    var imgs: String? = null

    @JSONField(name = "Plays")
    var plays: Long? = null

    @JSONField(name = "Downs")
    var downs: Long? = null

    @JSONField(name = "Zans")
    var zans: Long? = null


    class Page {
        @JSONField(name = "Page")
        var page: Int = 0

        @JSONField(name = "Total")
        var total: Int = 0

        @JSONField(name = "Data")
        var data: List<YdtVideoUI>? = null
    }
}
