/*
 * Mutable holder for one user's profile and counts; login starts false and every other property
 * stays null until assigned.
 */
package com.raltelin.app.bean

class UserInfo {
    var login:Boolean = false
    var uid:String? = null
    var name:String? = null
    var nick:String? = null
    var avat:String? = null
    var remark:String? = null
    var jifen:Int? = null
    var views:Long? = null
    var zans:Long? = null
    var gzs:Long? = null
    var fens:Long? = null
    var gzed:Boolean? = null
}
