/*
 * Shows a recharge QR code for the logged-in user and shares it on tap. The user info is read
 * once, lazily; with no user the activity finishes. Prisazo.getQrcode takes a key built from the
 * uid and a URL carrying the user's name, and returns a path that becomes qrFile. Glide shows a
 * placeholder while loading the file, and a tap passes the same file to shareFun.
 */
package com.raltelin.app.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.raltelin.app.R
import com.raltelin.app.RuisApplication
import com.raltelin.app.base.RuisActivity

import prisazo.Prisazo

import java.io.File

class RechargeActivity : RuisActivity() {
    /**
     * Read on first access in onCreate; later changes to userInfo are not seen by this activity.
     */
    private val lginfo by lazy { RuisApplication.instance.userInfo }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }
        if (lginfo == null) { finish(); return }
        val qrFile = File(
            Prisazo.getQrcode(
            "userRecharge-${lginfo?.uid}",
            "http://wxs.vendor.example/wx/recharge/check?name=${lginfo?.name}"))
        findViewById<ImageView>(R.id.qrcodeImg).setOnClickListener { shareFun(qrFile) }
        Glide.with(this).load(qrFile).placeholder(R.mipmap.ydtqr)
            .into(findViewById<ImageView>(R.id.qrcodeImg))
    }

    private fun shareFun(fl: File) {
        // Checked at tap time; if the file is missing, only a toast is shown.
        if (fl.exists()) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            val uri = FileProvider.getUriForFile(
                this,
                "com.raltelin.app.fileprovider",  fl )
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Shared as PNG through a FileProvider content URI under the same authority the other
            // activities use.
            shareIntent.type = "image/png"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, "分享文件"))
        } else showToast("分享文件不存在")
    }
}
