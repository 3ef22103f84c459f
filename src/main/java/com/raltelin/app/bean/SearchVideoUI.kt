package com.raltelin.app.bean

// one item of the /app/pub/search reply (a JSON array): {"img":"//...jpg","title":"...","plays":12,"nid":"9vlWLGDb","host":"v.qq.com"}
class SearchVideoUI {
    var img: String? = null
    var title: String? = null
    var plays: Long? = null
    var nid: String? = null
    var host: String? = null
}
