/*
 * Plain data holders for one article and, in Page, one numbered page of articles; nullable fields
 * start as null.
 */
package com.raltelin.app.bean

// one article of /app/pub/ticles: {"aid":"k2Pq8sLd","title":"...","cover":"//...jpg","views":35}
class WxmpTicleUI {
    var aid: String? = null
    var title: String? = null
    var cover: String? = null
    var views: Long? = null

    // {"page":1,"data":[...]}
    class Page {
        var page: Int = 0
        var data: List<WxmpTicleUI>? = null
    }
}
