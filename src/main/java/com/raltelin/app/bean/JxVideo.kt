package com.raltelin.app.bean

import com.alibaba.fastjson.annotation.JSONField

class JxVideo {

    /**
     * fs : https://www.youtube.com/watch?v=hw8kl5bKvHc
     * imgs : http://img.youtube.com/vi/hw8kl5bKvHc/hqdefault.jpg
     * title : Mandarin Chinese Grammar in 6 Minutes! (Beginner #7)
     * vid : hw8kl5bKvHc
     * info : {"Site":"YouTube","Title":"Mandarin Chinese Grammar in 6 Minutes! (Beginner #7)","Type":"video","Url":"http://www.youtube.com/watch?v=hw8kl5bKvHc","Streams":{"default":{"Quality":"","Size":56129127,"Urls":[{"Ext":"mp4","Size":56129127,"Url":"https://...googlevideo.com/videoplayback?..."}]}}}
     */

    var fs: String? = null
    var imgs: String? = null
    var title: String? = null
    var vid: String? = null
    var info: Info? = null

    class Info {
        /**
         * Site : YouTube
         * Title : Mandarin Chinese Grammar in 6 Minutes! (Beginner #7)
         * Type : video
         * Url : http://www.youtube.com/watch?v=hw8kl5bKvHc
         * Streams : {"default":{"Quality":"","Size":56129127,"Urls":[{"Ext":"mp4","Size":56129127,"Url":"https://...googlevideo.com/videoplayback?..."}]}}
         */

        @JSONField(name = "Site")
        var site: String? = null

        @JSONField(name = "Title")
        var title: String? = null

        @JSONField(name = "Type")
        var type: String? = null

        @JSONField(name = "Url")
        var url: String? = null

        @JSONField(name = "Streams")
        var streams: Map<String, Infos>? = null
    }

    class Infos {
        /**
         * Quality :
         * Size : 56129127
         * Urls : [{"Ext":"mp4","Size":56129127,"Url":"https://...googlevideo.com/videoplayback?..."}]
         */

        @JSONField(name = "Quality")
        var quality: String? = null

        @JSONField(name = "Size")
        var size: Long? = null

        @JSONField(name = "Urls")
        var urls: List<InfoUrl>? = null
    }

    class InfoUrl {
        /**
         * Ext : mp4
         * Size : 56129127
         * Url : https://...googlevideo.com/videoplayback?...
         */

        @JSONField(name = "Ext")
        var ext: String? = null

        @JSONField(name = "Size")
        var size: Long? = null

        @JSONField(name = "Url")
        var url: String? = null
    }
}
