package com.raltelin.app.bean

class UIParam {
    var version: String? = null // 当前版本
    var versions: String? = null // 向下兼容到当前版本
    var versionds: String? = null //下载地址
    var notice: String? = null // 公告
    var yiqing: Boolean? = null
    var banner: String? = null // 顶部广告 json
    var bnrclick: String? = null // 是否允许点击
    var adv: Boolean? = null // 是否启用侧边广告
    var ggclick: String? = null // 侧边广告是否允许点击
    var advurl: String? = null // 侧边广告
}
