/*
 * One liked video with capitalized JSON keys, plus a Page wrapper with the list and paging
 * counters.
 */
package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class UIZanVideos {

    @JSONField(name = "Title")
    var title: String? = null

    @JSONField(name = "Vid")
    var vid: String? = null

    @JSONField(name = "Plays")
    var plays: Long? = null

    @JSONField(name = "Zans")
    var zans: Long? = null

    @JSONField(name = "Imgs")
    var imgs: String? = null

    @JSONField(name = "Timestr")
    var timestr: String? = null

    /**
     * Empty in every sample entry.
     */
    @JSONField(name = "Fs")
    var fs: String? = null

    /**
     * Unlike the comment page, this one also carries Size. In the sample, Size 3 and Total 31 give
     * ceil(31 / 3) = 11 pages, as Pages states. Counters default to 0 when a key is missing.
     */
    class Page {
        /**
         * Total : 31
         * Page : 1
         * Size : 3
         * Pages : 11
         * Data : [{"Title":"讲讲互联网","Vid":"9vlWLGDb","Plays":44,"Zans":10,"Imgs":"https://media.example/cover/2022/02/15/164489142027951oyRAPo.jpg","Timestr":"2022-02-15 09:41:34","Fs":""},{"Title":"变成绿色苹果","Vid":"6RhHTsYB","Plays":415,"Zans":3,"Imgs":"https://media.example/cover/2022/02/12/1644640207827gl8245yu.jpg","Timestr":"2022-02-12 02:53:04","Fs":""},{"Title":"老鼠与虫的笑话","Vid":"FsWTioCQ","Plays":12,"Zans":4,"Imgs":"https://media.example/cover/2022/02/09/1644404969502TVDFUrgO.jpg","Timestr":"2022-02-09 09:22:38","Fs":""}]
         */
        @JSONField(name = "Data")
        var data: List<UIZanVideos>? = null

        @JSONField(name = "Total")
        var total = 0

        @JSONField(name = "Page")
        var page = 0

        @JSONField(name = "Pages")
        var pages = 0

        /**
         * Capitalized property name, unlike its siblings; the explicit JSON key binds it all the
         * same.
         */
        @JSONField(name = "Size")
        var Size = 0
    }
}
