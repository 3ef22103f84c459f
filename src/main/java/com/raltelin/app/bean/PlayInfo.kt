/*
 * Play details for one item, parsed without @JSONField, so keys match the lowercase property names
 * as in the sample. Counts arrive quoted but are declared Long, while cards stays a String.
 */
package com.raltelin.app.bean

//{"cards":"0","downs":"1191","ifmurl":"app/2022/03/25/16483071063335TZ1YNcb","ismfjx":true,"plays":"1806","title":"","url":"620edf3f7bb7aed0b55f43a21e7de4ad","zans":"354"}
class PlayInfo{
    var ifmurl:String? =null
    var cards:String? =null
    var plays:Long? =null
    var zans:Long? =null
    var downs:Long? =null
    var ismfjx:Boolean? =null
    var url:String? =null
    var title:String? =null
    /**
     * Absent from the sample, so it stays null unless the server sends it.
     */
    var swfurl:String? =null
}
