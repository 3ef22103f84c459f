package com.raltelin.app.ui.down

/**
 * Download record with every field nullable. Unset fields stay null.
 */
class DbDownVideo {

    //自增ID
    var id: Int? = null
    //标题
    var title: String? = null
    //图片
    var imgs: String? = null
    //视频id
    var vid: String? = null
    //地址
    var xid: String? = null
    //清晰度
    var qxds: String? = null
    //线路
    var ln: Int? = null
    //总集数
    var keys: String? = null
    //分类
    var fs: String? = null
    //状态
    var stat:Int? = null
}
