/*
 * One comment entry with capitalized JSON keys bound by @JSONField, plus a Page wrapper that holds
 * one page of comments and the paging counters.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class UIPinglun {

    @JSONField(name = "Id")
    var id: String? = null

    @JSONField(name = "Uid")
    var uid: String? = null

    @JSONField(name = "Zaned")
    var zaned: Boolean? = null //点赞
    @JSONField(name = "Tid")
    var tid: String? = null

    @JSONField(name = "Types")
    var types: String? = null

    @JSONField(name = "Cont")
    var cont: String? = null

    /**
     * A Unix-seconds value kept as a string in the sample; Timestr carries the ready-made relative
     * text for display.
     */
    @JSONField(name = "Times")
    var times: String? = null

    @JSONField(name = "Zans")
    var zans: Long? = null

    @JSONField(name = "Hfs")
    var hfs: Long? = null

    @JSONField(name = "Timestr")
    var timestr: String? = null

    /**
     * Empty in the samples.
     */
    @JSONField(name = "Toid")
    var toid: String? = null

    @JSONField(name = "Avat")
    var avat: String? = null

    @JSONField(name = "Nick")
    var nick: String? = null

    @JSONField(name = "Lou")
    var lou: Int? = null

    @JSONField(name = "Status")
    var status: Int? = null
    /**
     * serialize = false leaves it out when the object is written back to JSON; reading is not
     * affected.
     */
    @JSONField(serialize = false)
    var url:String? =null

    /**
     * Total, Page and Pages are plain Ints defaulting to 0, so a missing key reads as 0, not null.
     * In the sample, Total 31 with three entries per page gives ceil(31 / 3) = 11, which matches
     * Pages.
     */
    class Page {

        /**
         * Total : 31
         * Data : [{"Id":"kbkaLhdg","Uid":"6Q8WBCk2","Tid":"9qy10mzX","Types":"video","Cont":"hao","Times":"1644929290","Zans":0,"Hfs":0,"Timestr":"15分钟前","Toid":"","Avat":"https://media.example/cover/2022/02/15/16448871437584ztOjVJg.jpg","Nick":"user6","Lou":0,"Status":0},{"Id":"ETurL3Pg","Uid":"o4YFjnet","Tid":"c8vEF4uS","Types":"video","Cont":"讲解的不错","Times":"1645110286","Zans":0,"Hfs":0,"Timestr":"8小时前","Toid":"","Avat":"https://media.example/cover/2022/02/15/16448864760897YemBhGv.jpg","Nick":"user5","Lou":0,"Status":0},{"Id":"edo-r9Rc","Uid":"6Q8WBCk2","Tid":"I4YmLj6g","Types":"video","Cont":"60","Times":"1645070654","Zans":0,"Hfs":1,"Timestr":"19小时前","Toid":"","Avat":"https://media.example/cover/2022/02/15/16448871437584ztOjVJg.jpg","Nick":"user6","Lou":0,"Status":0}]
         * Page : 1
         * Pages : 11
         */
        @JSONField(name = "Data")
        var data: List<UIPinglun>? = null

        /**
         * Count of comments across all pages, not the size of data.
         */
        @JSONField(name = "Total")
        var total = 0

        /**
         * Current page number; the sample's first page is 1.
         */
        @JSONField(name = "Page")
        var page = 0

        @JSONField(name = "Pages")
        var pages = 0
    }
}
