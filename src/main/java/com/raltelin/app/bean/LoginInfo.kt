package com.raltelin.app.bean

// {"uid":"a1b2c3d4","name":"user01","token":"..."}: the reply of /app/lg/lg1reg and /app/lg/login
class LoginInfo {
    var uid: String? = null
    var name: String? = null
    var token: String? = null
}
